package com.talbeto.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.PermissionRequest
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar

/**
 * Bridges WebView media-capture requests to Android's runtime permissions.
 */
class MediaPermissions(private val activity: ComponentActivity) {

    /**
     * Holds at most one request waiting on the system prompt; cleared when the prompt returns or
     * the request is cancelled.
     */
    private var pending: PermissionRequest? = null

    /**
     * Must be registered before the activity reaches STARTED, so construct this class during
     * activity setup.
     */
    private val launcher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The request may have been cancelled or superseded meanwhile. The result map is
            // ignored because grantAvailable re-reads what is held.
            val request = pending ?: return@registerForActivityResult
            pending = null
            grantAvailable(request)
        }

    /** Denies, grants, or prompts for the runtime permissions the request needs. */
    fun handle(request: PermissionRequest) {
        // Checked before any prompt, so an untrusted origin never triggers a system dialog.
        if (!isTrusted(request.origin)) {
            request.deny()
            return
        }

        val needed = request.resources.mapNotNull {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                else -> null
            }
        }.distinct()  // a request may ask for both; never list the same permission twice

        if (needed.isEmpty()) {
            // Not a capture request we know about — nothing to grant.
            request.deny()
            return
        }

        val missing = needed.filterNot { granted(it) }
        if (missing.isEmpty()) {
            grantAvailable(request)
        } else {
            // Deny the older request rather than leave it unanswered.
            pending?.deny()        // only one prompt at a time; supersede any earlier one
            pending = request
            launcher.launch(missing.toTypedArray())
        }
    }

    /**
     * Forgets a pending request that was cancelled before the prompt was answered.
     */
    fun cancelled(request: PermissionRequest) {
        if (pending == request) pending = null
    }

    /**
     * Grants only the capture requests whose underlying permission is actually held.
     */
    private fun grantAvailable(request: PermissionRequest) {
        // Partial grants are possible: video plus audio with only CAMERA held grants video alone.
        // Other resource types are never granted.
        val allowed = request.resources.filter { resource ->
            (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE && granted(Manifest.permission.CAMERA)) ||
                (resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE && granted(Manifest.permission.RECORD_AUDIO))
        }
        if (allowed.isEmpty()) {
            request.deny()
            explainDenied()
        } else {
            request.grant(allowed.toTypedArray())
        }
    }

    private fun explainDenied() {
        Snackbar.make(activity.findViewById(android.R.id.content), R.string.permission_camera_needed, Snackbar.LENGTH_LONG)
            .setAction(R.string.open_settings) {
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
            }
            .show()
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Accepts only https origins whose host is in [BuildConfig.MEDIA_HOSTS] or a subdomain of one.
     */
    private fun isTrusted(origin: Uri?): Boolean {
        val host = origin?.host?.lowercase() ?: return false
        if (origin.scheme != "https") return false
        // The leading dot makes "app.example.com" match "example.com" while "badexample.com" does
        // not.
        return BuildConfig.MEDIA_HOSTS.any { host == it || host.endsWith(".$it") }
    }
}
