package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.core.cap.sandbox.SandboxProcess
import com.pelberio.mika.core.workspace.SandboxTree
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The command line and environment of the `mikarun` launcher. Its contract: it runs [argv]
 * over the rootfs with the workspace at `/workspace` and the skills at `/opt/mika/skills`,
 * stops it after its own `timeout` (exit 124), and without network exits 125 with
 * `mikarun: network isolation unavailable` when it cannot cut the network off.
 */
internal object ProcRunner {
    fun argv(
        dirs: SandboxDirs,
        cwdDir: File,
        rel: String,
        timeoutSec: Int,
        network: Boolean,
        standIns: List<String>,
        argv: List<String>,
    ): List<String> = buildList {
        // [cwdDir] is the host directory of `/workspace/<rel>`: its workspace is [rel]'s depth above it.
        val workspaceDir = rel.split('/').filter { it.isNotEmpty() }.fold(cwdDir) { dir, _ -> dir.parentFile }
        add(dirs.launcher.path)
        addAll(listOf("--rootfs", dirs.rootfs.path, "--workspace", workspaceDir.path, "--skills", dirs.skills.path))
        addAll(listOf("--cwd", "/workspace/$rel".trimEnd('/'), "--timeout", timeoutSec.toString()))
        if (!network) add("--no-network")
        standIns.forEach { addAll(listOf("--proc", File(dirs.procStandIns, it).path)) }
        add("--")
        addAll(argv)
    }

    fun env(
        dirs: SandboxDirs,
        bridgeName: String?,
        bridgeToken: String?,
        workspace: String,
        proxy: String,
    ): Map<String, String> = buildMap {
        put("PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin")
        put("HOME", "/workspace")
        put("LANG", "C.UTF-8")
        put("MIKA_WORKSPACE", workspace)
        put("MIKA_ROOTFS", dirs.rootfs.path)
        if (bridgeName != null && bridgeToken != null) {
            put("MIKA_BRIDGE", bridgeName)
            put("MIKA_BRIDGE_TOKEN", bridgeToken)
        }
        if (proxy.isNotBlank()) {
            val url = if ("://" in proxy) proxy.trim() else "http://${proxy.trim()}"
            listOf("http_proxy", "https_proxy", "HTTP_PROXY", "HTTPS_PROXY").forEach { put(it, url) }
        }
    }
}

/** How a launched command ended: its output head and the [droppedBytes] past it. */
internal class ProcOutcome(
    val exitCode: Int,
    val output: ByteArray,
    val droppedBytes: Long,
    val timedOut: Boolean,
    val durationMs: Long,
)

/** Keeps the first [limit] bytes of a stream and counts the rest. */
internal class OutputCollector(private val limit: Int = 1024 * 1024) {
    private val kept = ByteArrayOutputStream()
    private var dropped = 0L

    fun drain(input: InputStream) {
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) return
            synchronized(this) {
                val take = minOf(n, limit - kept.size())
                kept.write(buf, 0, take)
                dropped += n - take
            }
        }
    }

    @Synchronized
    fun snapshot(): Pair<ByteArray, Long> = kept.toByteArray() to dropped
}

/** Processes are started from one thread, so a spawn is never torn by a cancellation. */
internal val launcherThread = Executors.newSingleThreadExecutor { Thread(it, "mika-launcher").apply { isDaemon = true } }
    .asCoroutineDispatcher()

/** Used when the active network names no DNS servers. */
internal val FALLBACK_DNS = listOf("1.1.1.1", "8.8.8.8")

internal fun stopNow(p: Process) {
    p.destroy()
    if (!p.waitFor(500, TimeUnit.MILLISECONDS)) p.destroyForcibly()
}

/** A long-running guest process; closing it (or revoking its [lease]) kills it. */
internal class SandboxProcessHandle(private val process: Process, private val lease: SandboxTree.Lease) : SandboxProcess {
    override val stdin = process.outputStream
    override val stdout: InputStream = process.inputStream
    override val stderr: InputStream = process.errorStream

    override fun close() {
        stopNow(process)
        lease.close()
    }
}

/** A shared file over the size limit. */
class FileTooLarge(val size: Long) : Exception("file too large: $size bytes")
