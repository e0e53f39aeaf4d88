package com.talbeto.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.URISyntaxException

/**
 * Decides what each navigation target becomes:
 *   - our own app's pages stay inside the WebView
 *   - intent: and mailto:/tel:/sms: open the matching app
 *   - other main-frame targets open in the default browser
 * The javascript:, data:, blob: and about: schemes are never launched externally.
 */
class LinkRouter(private val activity: Activity) {

    fun isAppPage(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        // Host matches exactly or as a subdomain; the leading "." keeps "xexample.com" from
        // matching "example.com".
        return uri.scheme == "https" && BuildConfig.APP_HOSTS.any { host == it || host.endsWith(".$it") }
    }

    private fun isVideoCallPage(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme == "https" && ("daily.co" == host || host.endsWith(".daily.co"))
    }

    /**
     * Returns true if the navigation was handled (the WebView must not load it),
     * false if the WebView should load it itself. Outside https pages are opened
     * externally only for main-frame navigations.
     */
    fun handle(uri: Uri, isMainFrame: Boolean): Boolean {
        // A URI without a scheme is handed to the default browser.
        val scheme = uri.scheme?.lowercase() ?: return openExternal(uri)
        return when (scheme) {
            "intent" -> openIntentUri(uri.toString())
            "mailto", "sms", "smsto" ->
                startSafely(Intent(Intent.ACTION_SENDTO, uri))
            "tel" ->
                startSafely(Intent(Intent.ACTION_DIAL, uri))
            "http" -> {
                // Plain-http app links are loaded as https; other http targets leave the app
                // unchanged.
                val https = uri.buildUpon().scheme("https").build()
                if (isAppPage(https)) {
                    (activity as? MainActivity)?.loadInApp(https.toString())
                    true
                } else {
                    openExternal(uri)
                }
            }
            "https" -> {
                when {
                    // App and video-call pages stay in the WebView.
                    isAppPage(uri) || isVideoCallPage(uri) -> false
                    // Outside pages in subframes stay in the WebView; only main-frame navigations
                    // leave the app.
                    isMainFrame -> openExternal(uri)
                    else -> false
                }
            }
            "blob", "data", "about", "javascript" -> false
            else -> openExternal(uri)
        }
    }

    /** Opens a URL in the default browser. Always returns true (consumed). */
    fun openExternal(uri: Uri): Boolean {
        // BROWSABLE limits handlers to activities that accept links from a browser.
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        return startSafely(intent)
    }

    private fun openIntentUri(url: String): Boolean {
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                // Clearing component and selector keeps a page from aiming the intent at one
                // specific activity.
                component = null
                selector = null
            }
            try {
                activity.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                // S.browser_fallback_url from intent: URLs: https only.
                val fallback = intent.getStringExtra("browser_fallback_url")
                // Non-https fallbacks are not followed.
                if (fallback != null && fallback.startsWith("https://")) {
                    openExternal(Uri.parse(fallback))
                } else {
                    toast()
                }
            } catch (_: SecurityException) {
                toast()
            }
        } catch (_: URISyntaxException) {
            toast()
        }
        // Always consumed, even when parsing or launching fails.
        return true
    }

    private fun startSafely(intent: Intent): Boolean {
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            toast()
        } catch (_: SecurityException) {
            toast()
        }
        return true
    }

    private fun toast() {
        Toast.makeText(activity, R.string.no_app_found, Toast.LENGTH_SHORT).show()
    }
}
