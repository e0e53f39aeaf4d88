package com.talbeto.app

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * navigation + lifecycle events for the app's WebView.
 *
 * Every navigation is first offered to [LinkRouter]; whatever it does not
 * handle loads in place.
 */
class AppWebViewClient(
    private val activity: MainActivity,
) : WebViewClient() {

    /**
     * Whether the current main-frame load has failed. It is passed to onPageFinished so a failed
     * load is not treated as a successful page.
     */
    private var mainFrameFailed = false

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // true = handled / cancel the in-WebView load.
        return activity.linkRouter.handle(request.url, request.isForMainFrame)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Reset for every new load, because onReceivedError and onReceivedSslError set the flag
        // before onPageFinished fires.
        mainFrameFailed = false
        activity.onPageStarted()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        activity.onPageFinished(url, mainFrameFailed)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (!request.isForMainFrame) return // sub-resource failures don't warrant a fallback screen
        mainFrameFailed = true
        // For example, ERROR_HOST_LOOKUP counts as a network error, but ERROR_FILE_NOT_FOUND does
        // not.
        val networkProblem = error.errorCode in NETWORK_ERRORS
        activity.showError(request.url.toString(), isNetworkError = networkProblem)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Never proceed on a bad certificate: cancel, then show the error screen
        // only for the app's own pages; other origins are cancelled silently.
        handler.cancel()
        // A null URL, or one that is not an app page, leaves onBrand false, so the load is only
        // cancelled.
        val onBrand = error.url?.let { activity.linkRouter.isAppPage(Uri.parse(it)) } ?: false
        if (onBrand) {
            mainFrameFailed = true
            activity.showError(error.url, isNetworkError = false)
        }
    }

    /** the renderer died; let the activity recover and report the crash as handled. */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        activity.onWebViewCrashed()
        // Returning true keeps the app process alive after the renderer dies. The WebView is then
        // unusable, so the activity must recover.
        return true
    }

    companion object {
        // Connectivity failures (not HTTP / SSL errors).
        private val NETWORK_ERRORS = setOf(
            WebViewClient.ERROR_HOST_LOOKUP,
            WebViewClient.ERROR_CONNECT,
            WebViewClient.ERROR_TIMEOUT,
            WebViewClient.ERROR_IO,
            WebViewClient.ERROR_PROXY_AUTHENTICATION,
        )
    }
}
