/*
 * Starts an HTTPS file download through the system DownloadManager and refuses blob, data and
 * non-https URLs with a toast. On API 28 and below without storage permission, the enqueue step is
 * parked in pendingDownload and runs from the permission callback only if the user grants it;
 * otherwise it runs at once. Enqueuing builds a request with a sanitized file name, an optional
 * MIME type, the user agent and the WebView's cookies for the URL, then saves into a subfolder of
 * the public Downloads directory. storagePermission is registered when the object is constructed,
 * so a Downloader must be created before its activity is started.
 */
package com.talbeto.app

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

/**
 * HTTPS file downloads handed to the system [DownloadManager].
 * Blob/data URLs are refused with a message.
 */
class Downloader(private val activity: ComponentActivity) {

    /**
     * Holds at most one deferred download; a second request made while the dialog is open replaces
     * the first.
     */
    private var pendingDownload: (() -> Unit)? = null

    /**
     * The pending step is cleared after every result, granted or not, so a denied download never
     * runs later.
     */
    private val storagePermission =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) pendingDownload?.invoke()
            pendingDownload = null
        }

    fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            toast(activity.getString(R.string.download_blob_unsupported))
            return
        }
        val uri = url.toUri()
        if (uri.scheme != "https") {
            toast(activity.getString(R.string.download_failed))
            return
        }
        // Captured as a lambda so the same step can run now or after the permission result.
        val start = { enqueue(uri, userAgent, contentDisposition, mimeType) }
        // WRITE_EXTERNAL_STORAGE is only requested up to API 28.
        val needsStoragePermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        if (needsStoragePermission) {
            pendingDownload = start
            storagePermission.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            start()
        }
    }

    private fun enqueue(uri: Uri, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // Any exception thrown while building or enqueuing the request ends only in the generic
        // failure toast.
        try {
            // A blank or generic MIME type is treated as unknown.
            val type = mimeType?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
            // Characters not allowed in file names become underscores, e.g. "a:b?.pdf" becomes
            // "a_b_.pdf".
            val fileName = URLUtil.guessFileName(uri.toString(), contentDisposition, type)
                .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            val request = DownloadManager.Request(uri)
                .apply {
                    type?.let { setMimeType(it) }
                    userAgent?.let { addRequestHeader("User-Agent", it) }
                    // Carry the user's session so an authenticated download works.
                    CookieManager.getInstance().getCookie(uri.toString())?.let { addRequestHeader("Cookie", it) }
                }
                .setTitle(fileName)
                .setDescription(activity.getString(R.string.app_name))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "TalbeTo/$fileName")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            toast(activity.getString(R.string.download_started, fileName))
        } catch (e: Exception) {
            toast(activity.getString(R.string.download_failed))
        }
    }

    private fun toast(message: String) =
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}
