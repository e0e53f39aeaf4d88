/*
 * Runs MainActivity under Robolectric and plays the web engine's part by calling the WebViewClient
 * and WebChromeClient the activity installed on its WebView, so each test reaches the app's own
 * handling of page loads, links, popups, errors, connectivity, renderer crashes, file inputs,
 * permissions, downloads, full-screen video and the back key. Small helpers build the request,
 * error, chooser-parameter and permission objects those callbacks take. Assertions then read the
 * bound views, the WebView shadow's last loaded URL and history, started intents, toasts,
 * snackbars and dialogs. Work the activity posts to the main looper is only seen after idle runs
 * it.
 */
package com.talbeto.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Instrumentation
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.view.isVisible
import com.talbeto.app.databinding.ActivityMainBinding
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** Each job from the app's start, with the test in the engine's place calling the WebView's own clients. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so onCreate has already
     * installed the clients and loaded BuildConfig.START_URL before any test runs; JUnit builds a
     * new instance per test, so each test starts from that state.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Binding the activity's existing container view gives handles to the very views it shows, not
     * a second inflation that the activity would never touch.
     */
    private val screen = ActivityMainBinding.bind(activity.findViewById(R.id.container))
    private val webView: WebView = screen.webView
    /**
     * These are the AppWebViewClient and AppChromeClient objects set in onCreate, so calling them
     * runs the app's handlers exactly as the engine's calls would.
     */
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient
    private val appPage = "https://clinic-portal.example/visits"

    /**
     * mainFrame tells the clients whether a load is the page itself or only a subframe; the links
     * and errors below behave differently for each.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * true means the app took the URL away from the WebView (an intent, a toast or its own
     * loadUrl); false lets the WebView load it as it is.
     */
    private fun navigate(url: String, mainFrame: Boolean = true) =
        client.shouldOverrideUrlLoading(webView, request(url, mainFrame))

    /**
     * Needed wherever the app posts its work: the recreate after a crash, destroying a popup, a
     * network callback's reload and dialog button clicks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun lastLoadedUrl() = shadowOf(webView).lastLoadedUrl

    /**
     * Each call takes the next started intent off the shadow's queue, so a test that expects
     * nothing checks with peekNextStartedActivity instead.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun startLoadsTheStartPageBehindTheLoadingScreen() {
        // The start URL is in place right after setup and the loading screen still covers it; only
        // a finished page removes it.
        assertEquals(BuildConfig.START_URL, lastLoadedUrl())
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(screen.loadingView.isVisible)

        client.onPageStarted(webView, BuildConfig.START_URL, null)
        chrome.onProgressChanged(webView, 40)
        assertTrue(screen.pageProgress.isVisible)
        assertEquals(40, screen.pageProgress.progress)

        client.onPageFinished(webView, BuildConfig.START_URL)
        assertFalse(screen.loadingView.isVisible)
        assertFalse(screen.pageProgress.isVisible)
    }

    @Test
    fun linksAndPopupsAreRoutedThroughLinkRouter() {
        assertTrue(webView.settings.supportMultipleWindows() && webView.settings.javaScriptCanOpenWindowsAutomatically)
        assertFalse(navigate(appPage))
        assertFalse(navigate("https://video.daily.co/room"))
        // The same outside URL gives false here as a subframe but true below as the main frame, so
        // only top-level navigation is routed away from the app.
        assertFalse("outside pages stay in subframes", navigate("https://maps.example/", mainFrame = false))

        assertTrue(navigate("https://maps.example/"))
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertEquals("https://maps.example/", it.dataString)
        }
        // The host only ends with the app's own host name after an extra letter; it still counts
        // as outside, so matching is by the whole host, not by a suffix of the string.
        assertTrue("a look-alike host is outside", navigate("https://xclinic-portal.example/"))
        assertEquals(Intent.ACTION_VIEW, started().action)
        assertTrue(navigate("mailto:care@clinic-portal.example"))
        assertEquals(Intent.ACTION_SENDTO, started().action)

        // An http link to the app's www host is taken over (true) and loaded again as https inside
        // the WebView, and no intent is started for it.
        assertTrue(navigate("http://www.clinic-portal.example/help"))
        assertEquals("https://www.clinic-portal.example/help", lastLoadedUrl())
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // An intent: link to an activity that needs a permission the app lacks: a toast, no crash.
        val guarded = object : Instrumentation.ActivityMonitor() {
            // Every activity start through instrumentation now throws SecurityException, so the
            // intent: link has to end in the no_app_found toast rather than a crash.
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult = throw SecurityException()
        }
        ShadowInstrumentation.getInstrumentation().addMonitor(guarded)
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;end"))
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast())
        // The monitor is removed and the toasts reset so the cases below start normally and cannot
        // pass on an earlier toast.
        ShadowInstrumentation.getInstrumentation().removeMonitor(guarded)
        ShadowToast.reset()

        // With no app installed: an intent: link's fallback is not followed when it is not https.
        shadowOf(activity.application).checkActivities(true)
        // checkActivities(true) makes a start with no matching activity fail; the link's fallback
        // URL is http, so the app shows the toast instead of loading that fallback.
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=http%3A%2F%2Fscan.example%2F;end"))
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        assertTrue(navigate("sms:+15550100"))
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast())

        // window.open: the popup's first URL, an app page, loads in the app.
        val transport = webView.WebViewTransport()
        // onCreateWindow gets this message as the engine would send it; the app must put its popup
        // WebView into the transport and return true to accept the window.
        val created = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome.onCreateWindow(webView, false, true, created))
        val popup = transport.webView
        // The popup first reports about:blank, which must not be taken; its first real URL is an
        // app page, so it loads in the main WebView and the popup is destroyed once posted work
        // runs.
        shadowOf(popup).webViewClient.onPageStarted(popup, "about:blank", null)
        shadowOf(popup).webViewClient.onPageStarted(popup, "https://clinic-portal.example/chat", null)
        assertEquals("https://clinic-portal.example/chat", lastLoadedUrl())
        idle()
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    /**
     * Same order as the engine: start, error, finish; the error screen has to survive the finish
     * that follows the error.
     */
    private fun fail(url: String, code: Int, mainFrame: Boolean = true) {
        client.onPageStarted(webView, url, null)
        client.onReceivedError(webView, request(url, mainFrame), error(code))
        client.onPageFinished(webView, url)
    }

    private fun assertErrorScreen(title: Int, message: Int) {
        assertTrue(screen.errorView.isVisible)
        assertEquals(activity.getString(title), screen.errorTitle.text.toString())
        assertEquals(activity.getString(message), screen.errorMessage.text.toString())
    }

    @Test
    fun failedLoadsShowTheErrorScreenAndLoadAgain() {
        fail(appPage, WebViewClient.ERROR_HOST_LOOKUP)
        assertErrorScreen(R.string.offline_title, R.string.offline_message)
        // Loading another URL first means lastLoadedUrl can only become appPage again through the
        // retry button reloading the stored failed URL.
        webView.loadUrl(BuildConfig.START_URL)
        screen.retryButton.performClick()
        assertEquals(appPage, lastLoadedUrl())
        client.onPageStarted(webView, appPage, null)
        // A clean start and finish of the same page hides the error screen, as onPageFinished only
        // hides it when the load did not fail.
        client.onPageFinished(webView, appPage)
        assertFalse(screen.errorView.isVisible)

        // A code that is not a lookup error gives the generic error texts, not the offline ones.
        fail(appPage, WebViewClient.ERROR_FILE_NOT_FOUND)
        assertErrorScreen(R.string.error_title, R.string.error_message)
        client.onPageStarted(webView, appPage, null)
        client.onPageFinished(webView, appPage)

        // A subframe's lookup failure leaves the screen hidden; the page before it had finished
        // cleanly.
        fail(appPage, WebViewClient.ERROR_HOST_LOOKUP, mainFrame = false)
        assertFalse(screen.errorView.isVisible)

        var cancelled = 0
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled++ }
        }
        @Suppress("DEPRECATION")
        val certificate = SslCertificate("clinic-portal.example", "unknown", "", "")
        // Both certificate errors are cancelled, so the count ends at 2, but only the one whose
        // URL is the app page shows the error screen.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "https://maps.example/"))
        assertFalse(screen.errorView.isVisible)
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, appPage))
        assertErrorScreen(R.string.error_title, R.string.error_message)
        assertEquals(2, cancelled)
    }

    @Test
    fun offlineThePageLoadsAgainOnceANetworkIsBack() {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // With the active network reporting internet capability, the monitor sees the device as
        // online, so a connect failure registers no callback.
        connectivity.setNetworkCapabilities(manager.activeNetwork, internet)
        fail(appPage, WebViewClient.ERROR_CONNECT)
        assertTrue("online, nothing waits", connectivity.networkCallbacks.isEmpty())

        // Now offline: the lookup failure makes showError register exactly one network callback,
        // which single() checks.
        connectivity.setDefaultNetworkActive(false)
        fail(appPage, WebViewClient.ERROR_HOST_LOOKUP)
        webView.loadUrl(BuildConfig.START_URL)
        // A network coming back reloads the failed page once the posted work runs and unregisters
        // the callback, so nothing waits afterwards.
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        idle()
        assertEquals(appPage, lastLoadedUrl())
        assertTrue(connectivity.networkCallbacks.isEmpty())

        fail(appPage, WebViewClient.ERROR_TIMEOUT)
        // onDestroy stops the monitor, so destroying the activity leaves no callback registered,
        // whatever the timeout failure left waiting.
        controller.pause().stop().destroy()
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun aDeadRendererLeavesAWorkingScreen() {
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells the engine the app handled the dead renderer; the app recreates the
        // activity, which only takes effect after idle.
        assertTrue(client.onRenderProcessGone(webView, gone))
        idle()
        // After recreate the controller holds the new activity, whose onCreate built a new
        // WebView, loaded the start URL and set the app's clients again; the old WebView was
        // destroyed in onDestroy.
        val newWebView = controller.get().findViewById<WebView>(R.id.webView)
        assertNotSame(webView, newWebView)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(BuildConfig.START_URL, shadowOf(newWebView).lastLoadedUrl)
        assertTrue(shadowOf(newWebView).webViewClient is AppWebViewClient)
    }

    /**
     * Keeps every answer, null included, so a cancelled chooser shows up as a null entry at the
     * end of the list.
     */
    private class Picked : ValueCallback<Array<Uri>> {
        val values = mutableListOf<Array<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { values += value }
    }

    private fun accepting(vararg types: String, capture: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test
    fun fileInputsOpenThePickerWithTheCamera() {
        // With a camera and its permission, a file input that accepts images gets a chooser whose
        // single extra entry is a camera intent writing to a file-provider URI.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val picked = Picked()
        assertTrue(chrome.onShowFileChooser(webView, picked, accepting("image/*")))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", pick.type)
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.talbeto.app.debug.fileprovider", photo.authority)
        val file = Uri.parse("content://media/external/images/1")
        // A picked document comes back from the chooser's result data as the one-element answer.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked.values.single())

        // The capture attribute goes straight to the camera, whose photo file is the answer.
        chrome.onShowFileChooser(webView, picked, accepting(".jpg", capture = true))
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        @Suppress("DEPRECATION")
        val output = capture.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        // The camera app would write the photo to the output URI; here the test writes bytes to
        // cacheDir/camera under the URI's last path segment before the result, which carries no
        // data, so the answer must be that output URI.
        File(activity.cacheDir, "camera/${output.lastPathSegment}").writeText("jpeg")
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), picked.values.last())

        // A PDF input gets no camera entry, and a cancelled result answers null so the page's
        // input is released.
        chrome.onShowFileChooser(webView, picked, accepting("application/pdf"))
        val documents = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        assertNull(documents.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        shadowOf(activity).receiveResult(documents, Activity.RESULT_CANCELED, null)
        assertNull(picked.values.last())
    }

    /**
     * Records the grant or denial so each test can see which of the two the app gave for the
     * request.
     */
    private class Capture(private val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraAndMicrophoneOnlyForMediaHosts() {
        val media = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // With both runtime permissions held, an https media-host origin gets every resource it
        // asked for.
        shadowOf(activity.application).grantPermissions(*media)
        val call = Capture("https://call.daily.co")
        chrome.onPermissionRequest(call)
        assertArrayEquals(call.resources, call.granted)
        // An origin that only starts with that host's name, and the app's own host over http, are
        // both denied without any runtime prompt.
        for (origin in listOf("https://daily.co.evil.example", "http://clinic-portal.example")) {
            Capture(origin).also { chrome.onPermissionRequest(it); assertTrue(it.denied) }
        }
        assertNull(shadowOf(activity).lastRequestedPermission)

        shadowOf(activity.application).denyPermissions(*media)
        val asking = Capture("https://clinic-portal.example")
        // Without the runtime permissions, an https app-origin request asks for camera and
        // microphone together; denying both denies the page's request and shows a snackbar.
        chrome.onPermissionRequest(asking)
        val prompt = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(media, prompt.requestedPermissions)
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(asking.denied)
        assertEquals(activity.getString(R.string.permission_camera_needed),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        // The snackbar's action opens this app's details in system settings, addressed by a
        // package: URI.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        started().let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:${activity.packageName}", it.dataString)
        }

        var allowed: Boolean? = null
        // Location prompts get false from the app's chrome client here.
        chrome.onGeolocationPermissionsShowPrompt(appPage) { _, allow, _ -> allowed = allow }
        assertEquals(false, allowed)
    }

    @Test
    fun downloadsGoToTheDownloadManager() {
        val file = "https://clinic-portal.example/files/1"
        // The WebView's cookie for the file's URL has to reach the download request as a Cookie
        // header.
        CookieManager.getInstance().setCookie(file, "session=abc")
        val listener = shadowOf(webView).downloadListener
        listener.onDownloadStart(file, "Portal", "attachment; filename=\"lab:results.pdf\"", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(file, request.uri.toString())
        // The name from Content-Disposition has its colon replaced by an underscore, and that name
        // is used for both the request title and the toast.
        assertEquals("lab_results.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "session=abc" })
        assertEquals(activity.getString(R.string.download_started, "lab_results.pdf"), ShadowToast.getTextOfLatestToast())

        // A blob: URL gets its own toast; the http URL with no disposition or MIME type gets the
        // failure toast, and neither adds a request, so the count stays at 1.
        listener.onDownloadStart("blob:https://clinic-portal.example/1", "Portal", null, "application/pdf", 10)
        assertEquals(activity.getString(R.string.download_blob_unsupported), ShadowToast.getTextOfLatestToast())
        listener.onDownloadStart("http://clinic-portal.example/files/2", "Portal", null, null, 10)
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun fullScreenVideoAndGoingBack() {
        val video = View(activity)
        var hidden = 0
        // The video is added to the container over the hidden WebView; the first back press leaves
        // full screen, calling the callback once before any history step.
        chrome.onShowCustomView(video) { hidden++ }
        assertEquals(screen.container, video.parent)
        assertFalse(webView.isVisible)
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertTrue(webView.isVisible)
        assertEquals(1, hidden)

        shadowOf(webView).pushEntryToHistory(BuildConfig.START_URL)
        shadowOf(webView).pushEntryToHistory(appPage)
        // With two history entries one back press goes back a page, so no exit dialog appears.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // After that goBack the shadow has no earlier entry, so the next back press asks before
        // closing; No keeps the activity, and Yes finishes it after idle runs the click.
        activity.onBackPressedDispatcher.onBackPressed()
        val exit = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.exit_title), shadowOf(exit).title)
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
