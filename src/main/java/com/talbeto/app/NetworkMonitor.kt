package com.talbeto.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/**
 * Watches connectivity and calls back once a default network becomes available.
 */
class NetworkMonitor(context: Context) {

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Whether the active network reports internet capability. */
    val isOnline: Boolean
        get() {
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

    /** Registers a one-shot callback and invokes [onBack] (on the main thread) when a default network becomes available. */
    fun waitForConnection(onBack: () -> Unit) {
        // Keeps a single registration; a second call replaces the earlier wait.
        stop()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable runs off the main thread, and fires soon after registering when a
                // default network already exists.
                main.post {
                    // Unregister before onBack so this fires once, and onBack can call
                    // waitForConnection again; a later post for a fired or replaced wait is dropped.
                    if (callback !== this) return@post
                    stop()
                    onBack()
                }
            }
        }
        callback = cb
        try {
            cm.registerDefaultNetworkCallback(cb)
        } catch (e: RuntimeException) {
            // Could not register; nothing to wait on.
            callback = null
        }
    }

    fun stop() {
        callback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (e: IllegalArgumentException) {
                // Already unregistered.
            }
        }
        callback = null
    }
}
