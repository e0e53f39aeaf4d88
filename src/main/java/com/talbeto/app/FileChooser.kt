package com.talbeto.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.text.format.DateUtils
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Bridges WebView's <input type="file"> and camera capture to Android's
 * pickers. Camera permission is requested only when the page accepts images,
 * a camera exists and the permission isn't already granted.
 */
class FileChooser(private val activity: ComponentActivity) {

    /**
     * The plain picker, the chooser and the direct camera intent all return through this launcher,
     * so deliver must handle both picked content and a camera photo that comes back with no data.
     */
    private val pickLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            deliver(result.resultCode, result.data)
        }

    /**
     * A denied permission still opens the picker, only without the camera option, so the page
     * always gets an answer.
     */
    private val cameraPermission: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            launch(withCamera = granted)
        }

    /**
     * Holds the single pending WebView request until deliver or cancel answers it and reset clears
     * it.
     */
    private var callback: ValueCallback<Array<Uri>>? = null
    private var params: WebChromeClient.FileChooserParams? = null
    /**
     * Set by cameraIntent before launch and read in deliver to find a photo when the result
     * carries no Uri.
     */
    private var cameraUri: Uri? = null
    private var cameraFile: File? = null

    init {
        // Each new FileChooser sweeps stale temp photos left by earlier captures.
        cleanOldPhotos()
    }

    /** Called by the WebView from onShowFileChooser. Always returns true. */
    fun open(cb: ValueCallback<Array<Uri>>, fileParams: WebChromeClient.FileChooserParams): Boolean {
        // Answers any earlier pending request with null first, so it is not left waiting when it
        // is replaced.
        callback?.onReceiveValue(null)
        callback = cb
        params = fileParams

        val wantsCamera = acceptsImages(mimeTypes(fileParams)) && hasCameraApp()
        when {
            !wantsCamera -> launch(withCamera = false)
            hasCameraPermission() -> launch(withCamera = true)
            else -> cameraPermission.launch(Manifest.permission.CAMERA)
        }
        return true
    }

    private fun launch(withCamera: Boolean) {
        // With no params there is nothing to build, so the pending callback is answered with null.
        val p = params ?: run { cancel(); return }
        val types = mimeTypes(p)

        val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            if (types.size == 1) {
                type = types[0]
            } else {
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            }
            if (p.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }

        // cameraIntent returns null if the temp file or Uri can't be made, which leaves only the
        // picker.
        val camera = if (withCamera) cameraIntent() else null

        // When the page asks for capture, go straight to the camera.
        val intent =
            if (camera != null && p.isCaptureEnabled) {
                camera
            } else {
                // The camera is added as an initial intent, so the chooser lists it beside the
                // document providers.
                Intent.createChooser(pick, activity.getString(R.string.choose_file)).also { chooser ->
                    camera?.let { chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(it)) }
                }
            }

        try {
            pickLauncher.launch(intent)
        } catch (_: ActivityNotFoundException) {
            cancel()
        }
    }

    /** Builds a camera intent writing to a FileProvider temp file, or null. */
    private fun cameraIntent(): Intent? = try {
        val dir = File(activity.cacheDir, "camera").apply { mkdirs() }
        // createTempFile gives a unique, empty file in the same directory that cleanOldPhotos
        // sweeps.
        val file = File.createTempFile("photo_", ".jpg", dir)
        val uri = FileProvider.getUriForFile(
            activity, "com.talbeto.app.debug.fileprovider", file
        )
        // These fields are set only after the Uri is made, so a failed attempt leaves them null.
        cameraFile = file
        cameraUri = uri
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    } catch (_: IOException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    private fun deliver(resultCode: Int, data: Intent?) {
        val cb = callback ?: return
        val result: Array<Uri>? = when {
            resultCode != Activity.RESULT_OK -> null
            // A multi-select result arrives in clipData, which is checked before data so that
            // every chosen item is returned.
            data?.clipData != null && data.clipData!!.itemCount > 0 ->
                Array(data.clipData!!.itemCount) { data.clipData!!.getItemAt(it).uri }
            data?.data != null -> arrayOf(data.data!!)
            // A capture writes to the EXTRA_OUTPUT file and may return no data. The temp file
            // starts empty, so a length of zero means no photo was saved, and the result is null.
            cameraFile?.let { it.exists() && it.length() > 0 } == true -> arrayOf(cameraUri!!)
            else -> null
        }
        cb.onReceiveValue(result)
        // Clearing state makes any later result with no pending callback stop at the first line of
        // deliver.
        reset()
    }

    private fun cancel() {
        callback?.onReceiveValue(null)
        reset()
    }

    private fun reset() {
        callback = null
        params = null
        cameraUri = null
        cameraFile = null
    }

    private fun mimeTypes(p: WebChromeClient.FileChooserParams): List<String> {
        val mimeDb = MimeTypeMap.getSingleton()
        return p.acceptTypes
            .flatMap { it.split(",") }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .mapNotNull { t ->
                when {
                    t.contains('/') -> t
                    t.startsWith(".") ->
                        mimeDb.getMimeTypeFromExtension(t.removePrefix("."))
                    else -> null
                }
            }
            .distinct()
            .ifEmpty { listOf("*/*") }
    }

    private fun acceptsImages(types: List<String>) = types.any { it == "*/*" || it.startsWith("image/") }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasCameraApp() =
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    private fun cleanOldPhotos() {
        val dir = File(activity.cacheDir, "camera")
        // listFiles() is null when the directory does not exist yet.
        val cutoff = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS
        // Deletes files last modified more than one day before now; the result of delete is not
        // checked.
        dir.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }
}
