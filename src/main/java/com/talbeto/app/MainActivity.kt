package com.talbeto.app

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import com.talbeto.app.databinding.ActivityMainBinding

/**
 * The app's one screen: the portal's pages in a WebView, wired to the clients and helpers that
 * handle navigation, errors, uploads, media permissions, downloads and full-screen video.
 */
class MainActivity : ComponentActivity() {

    // Built with the activity, so their result launchers are registered before it is STARTED.
    val linkRouter = LinkRouter(this)
    val mediaPermissions = MediaPermissions(this)
    private val downloader = Downloader(this)

    // These read the context, so they are built in onCreate.
    lateinit var fileChooser: FileChooser
        private set
    private lateinit var networkMonitor: NetworkMonitor

    private lateinit var binding: ActivityMainBinding

    /** The main-frame URL whose load failed, loaded again by retry. */
    private var failedUrl: String? = null

    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        fileChooser = FileChooser(this)
        networkMonitor = NetworkMonitor(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.retryButton.setOnClickListener { retry() }
        onBackPressedDispatcher.addCallback(this) { goBack() }

        with(binding.webView) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets target=_blank and window.open reach AppChromeClient.onCreateWindow.
            settings.setSupportMultipleWindows(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
            webViewClient = AppWebViewClient(this@MainActivity)
            webChromeClient = AppChromeClient(this@MainActivity)
            setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                downloader.download(url, userAgent, contentDisposition, mimeType)
            }
            loadUrl(BuildConfig.START_URL)
        }
    }

    override fun onDestroy() {
        networkMonitor.stop()
        binding.webView.destroy()
        super.onDestroy()
    }

    fun loadInApp(url: String) {
        binding.webView.loadUrl(url)
    }

    fun onPageStarted() {
        binding.pageProgress.isVisible = true
    }

    fun onProgress(progress: Int) {
        binding.pageProgress.progress = progress
    }

    /** The loading screen goes with the first page; the error screen only with a good one. */
    fun onPageFinished(url: String?, failed: Boolean) {
        binding.loadingView.isVisible = false
        binding.pageProgress.isVisible = false
        if (!failed) binding.errorView.isVisible = false
    }

    fun showError(url: String, isNetworkError: Boolean) {
        failedUrl = url
        binding.errorTitle.setText(if (isNetworkError) R.string.offline_title else R.string.error_title)
        binding.errorMessage.setText(if (isNetworkError) R.string.offline_message else R.string.error_message)
        binding.errorView.isVisible = true
        // Offline, the page loads again by itself once a network is back.
        if (isNetworkError && !networkMonitor.isOnline) networkMonitor.waitForConnection(::retry)
    }

    private fun retry() {
        failedUrl?.let(::loadInApp)
    }

    /** The renderer is gone and its WebView with it: a new activity brings a new WebView. */
    fun onWebViewCrashed() {
        recreate()
    }

    fun showFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        fullscreenView = view
        fullscreenCallback = callback
        binding.webView.isVisible = false
        binding.container.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        systemBars().hide(WindowInsetsCompat.Type.systemBars())
    }

    fun hideFullscreen() {
        val view = fullscreenView ?: return
        binding.container.removeView(view)
        binding.webView.isVisible = true
        systemBars().show(WindowInsetsCompat.Type.systemBars())
        fullscreenCallback?.onCustomViewHidden()
        fullscreenView = null
        fullscreenCallback = null
    }

    private fun systemBars() = WindowCompat.getInsetsController(window, window.decorView)

    /** Back leaves full screen, else goes back in the page history, else asks before closing. */
    private fun goBack() {
        when {
            fullscreenView != null -> hideFullscreen()
            binding.webView.canGoBack() -> binding.webView.goBack()
            else -> AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit_yes) { _, _ -> finish() }
                .setNegativeButton(R.string.exit_no, null)
                .show()
        }
    }
}
