package com.pelberio.mika.cap.phone.shell

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.pelberio.mika.core.adb.AdbServiceFinder
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeoutOrNull

/** Ports of an mDNS service type announced on this phone, through [NsdManager]. */
class NsdServiceFinder(context: Context) : AdbServiceFinder {
    private val nsd = context.getSystemService(NsdManager::class.java)

    override suspend fun findPorts(serviceType: String, timeoutMs: Long): List<Int> {
        val ports = mutableListOf<Int>()
        withTimeoutOrNull(timeoutMs) {
            callbackFlow {
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onServiceFound(info: NsdServiceInfo) {
                        @Suppress("DEPRECATION")
                        nsd.resolveService(info, object : NsdManager.ResolveListener {
                            override fun onServiceResolved(resolved: NsdServiceInfo) { trySend(resolved.port) }
                            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
                        })
                    }
                    override fun onStartDiscoveryFailed(type: String, errorCode: Int) { close() }
                    override fun onStopDiscoveryFailed(type: String, errorCode: Int) = Unit
                    override fun onDiscoveryStarted(type: String) = Unit
                    override fun onDiscoveryStopped(type: String) = Unit
                    override fun onServiceLost(info: NsdServiceInfo) = Unit
                }
                nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
                awaitClose { runCatching { nsd.stopServiceDiscovery(listener) } }
            }.collect { ports += it }
        }
        return ports.distinct()
    }
}
