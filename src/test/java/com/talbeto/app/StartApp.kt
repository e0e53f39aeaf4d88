package com.talbeto.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.children
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its Android host here (not part of the test run):
 * `mvn -q test -Dtest=StartApp`. It launches the manifest's launcher activity as the launcher
 * would, has the WebView report the start page's load through its own clients as the engine
 * would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val webView = activity.findViewById<WebView>(R.id.webView)
        val url = shadowOf(webView).lastLoadedUrl
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)

        println("${activity.title}: ${activity.javaClass.simpleName}, the WebView showing $url")
        show(activity.findViewById(android.R.id.content), "")
    }

    private fun show(view: View, indent: String) {
        if (!view.isShown) return
        val name = if (view.id == View.NO_ID) "" else " #" + view.resources.getResourceEntryName(view.id)
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$name$text")
        (view as? ViewGroup)?.children?.forEach { show(it, "$indent  ") }
    }
}
