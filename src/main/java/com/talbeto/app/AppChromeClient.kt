package com.talbeto.app

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.net.toUri

/**
 * chrome-level behaviours for the app's WebView:
 *  - file picker (upload)        → FileChooser
 *  - camera/mic requests         → MediaPermissions
 *  - fullscreen <video>          → show/hideFullscreen
 *  - popups / target=_blank /
 *    window.open                 → loaded in the app or handed to LinkRouter
 */
class AppChromeClient(
    private val activity: MainActivity,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        activity.onProgress(newProgress)
    }

    /**
     * A true result commits FileChooser to invoking filePathCallback later, even with null on
     * cancel, or the page's picker never settles.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean = activity.fileChooser.open(filePathCallback, fileChooserParams)

    override fun onPermissionRequest(request: PermissionRequest) {
        activity.mediaPermissions.handle(request)
    }

    /** forwards the WebView's cancellation of a pending permission request. */
    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        activity.mediaPermissions.cancelled(request)
    }

    /** geolocation is always denied and the decision is not retained. */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback,
    ) {
        callback.invoke(origin, /* allow = */ false, /* retain = */ false)
    }

    /** popups / new-window requests → never open a second window; route the first URL instead. */
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // Throwaway WebView that only catches the popup's first navigation.
        val catcher = WebView(view.context)
        catcher.webViewClient = object : WebViewClient() {
            // Only the first navigation of the popup is routed.
            private var done = false

            private fun route(uri: Uri) {
                // Both shouldOverrideUrlLoading and onPageStarted can report the same navigation,
                // so this flag makes routing happen once and the catcher be destroyed once.
                if (done) return
                done = true
                if (activity.linkRouter.isAppPage(uri)) {
                    activity.loadInApp(uri.toString())
                } else {
                    activity.linkRouter.handle(uri, isMainFrame = true)
                }
                // Destroying is deferred to a later main-loop turn so the catcher is not torn down
                // while still inside its own client callback.
                Handler(Looper.getMainLooper()).post { catcher.destroy() }
            }

            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                route(request.url)
                // Returning true cancels the load inside the catcher; the URL has already been
                // routed.
                return true
            }

            // A popup that navigates itself (e.g. window.open with a URL) is caught here.
            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                // A popup opened without a URL first reports about:blank; that page is ignored so
                // routing waits for the real destination.
                if (url == null || url == "about:blank") return
                // Stop the catcher from loading the page itself before it is routed.
                v.stopLoading()
                route(url.toUri())
            }

            /** the popup is disposable: destroy it and report the crash as handled. */
            override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
                v.destroy()
                return true
            }
        }
        // Returning false tells WebView that no window was created.
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        transport.webView = catcher
        // Sending the message hands the catcher to WebView as the new window, so transport.webView
        // must be set first.
        resultMsg.sendToTarget()
        return true
    }

    // ── fullscreen <video> ──
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        activity.showFullscreen(view, callback)
    }

    override fun onHideCustomView() {
        activity.hideFullscreen()
    }

    override fun getDefaultVideoPoster(): Bitmap {
        // 1x1 transparent poster instead of the framework default.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
}
