package com.pelberio.mika.core.adb

import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Looks for wireless debugging among the phone's own listening ports: connects to each of [ports]
 * on [host], skipping the ones already tried and the app's own ([OwnListeningPorts]), and counts an
 * open port as adb when it answers a CNXN with adbd's STLS.
 */
class LocalPortScan(
    private val host: String = AdbConnectPort.LOCALHOST,
    private val ports: Iterable<Int> = EPHEMERAL_PORTS,
    private val timeoutMs: Int = 300,
) {
    private enum class Probe { Closed, Open, Adb }

    suspend fun scan(skip: Set<Int>): ScanResult = coroutineScope {
        val candidates = ports.filter { it !in skip && it !in OwnListeningPorts }
        val permits = Semaphore(PARALLEL)
        val probes = candidates.map { port -> async(Dispatchers.IO) { permits.withPermit { probe(port) } } }.awaitAll()
        val adb = candidates.filterIndexed { i, _ -> probes[i] == Probe.Adb }
        ScanResult(adb.map { AdbEndpoint(host, it) }, probes.count { it != Probe.Closed }, adb.size)
    }

    private fun probe(port: Int): Probe = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            socket.soTimeout = timeoutMs
            socket.getOutputStream().write(
                AdbMessage(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_PAYLOAD, "host::\u0000".toByteArray()).encode(),
            )
            val reply = runCatching { AdbMessage.read(DataInputStream(socket.getInputStream())) }.getOrNull()
            if (reply?.command == AdbMessage.STLS) Probe.Adb else Probe.Open
        }
    } catch (_: IOException) {
        Probe.Closed
    }

    companion object {
        /** adbd binds wireless debugging to a random port of the kernel's ephemeral range. */
        val EPHEMERAL_PORTS = 32768..60999
        private const val PARALLEL = 64
    }
}
