package com.pelberio.mika.mcp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Calls [onChange] whenever a default network becomes available, so the relay can retry at once. */
class RelayNetwork(context: Context, private val onChange: () -> Unit) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Synchronized fun start() {
        if (callback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onChange()
        }
        runCatching { connectivity.registerDefaultNetworkCallback(cb) }.onSuccess { callback = cb }
    }

    @Synchronized fun stop() {
        callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        callback = null
    }
}
