package com.pelberio.mika.core.adb

data class AdbEndpoint(val host: String, val port: Int)

/** How many ports each source offered on the last connect (cache, property, mDNS, scan, manual). */
data class ConnectCandidates(
    val property: Int,
    val mdns: Int,
    val cache: Int,
    val connected: Boolean,
    val scanned: Boolean,
    val scanOpen: Int,
    val scanAdb: Int,
    val manual: Boolean,
)

/** The endpoints a local scan found to speak adb, out of [open] open ports of which [adb] answered. */
data class ScanResult(val endpoints: List<AdbEndpoint>, val open: Int, val adb: Int)

/** The last port a connection succeeded on. */
interface PortCache {
    fun load(): Int?
    fun save(port: Int)
}

/** The ports an mDNS service type is announced on. */
fun interface AdbServiceFinder {
    suspend fun findPorts(serviceType: String, timeoutMs: Long): List<Int>
}

