package com.pelberio.mika.cap.sandbox

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.cap.sandbox.CommandResult
import com.pelberio.mika.core.cap.sandbox.PhoneCommandHandler
import com.pelberio.mika.core.cap.sandbox.SandboxCapability
import com.pelberio.mika.core.cap.sandbox.SandboxPort
import com.pelberio.mika.core.cap.sandbox.SandboxProcess
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.knowledge.ScriptEntry
import com.pelberio.mika.core.knowledge.ScriptManifest
import com.pelberio.mika.core.workspace.GatedFile
import com.pelberio.mika.core.workspace.SandboxError
import com.pelberio.mika.core.workspace.SandboxPaths
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import com.pelberio.mika.core.workspace.WorkspacePathCheck
import com.pelberio.mika.settings.NetProxyStore
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Android [SandboxPort]: runs commands over the rootfs with the writable
 * `/workspace`. Device details sit behind [SandboxDirs] (the layout),
 * [SandboxBridge] (the agent's bridges) and the injected lambdas (e.g. the
 * user-visible share), so this class orchestrates launching, leases and the
 * share quota.
 */
class AndroidSandbox internal constructor(
    private val dirs: SandboxDirs,
    private val currentStatus: () -> SandboxStatus,
    private val dnsServers: () -> List<String>,
    /** Whether this host delivers the mika client + bridges into the sandbox
     *  (the app constructor turns it on). */
    private val bridges: Boolean = false,
    private val version: String = "",
    private val exporter: (suspend (GatedFile, String) -> SharedFile)? = null,
    private val onShared: (SharedFile) -> Unit = {},
    private val sync: suspend () -> Unit = {},
    private val skillFiles: () -> Map<String, ByteArray> = { emptyMap() },
    private val startPreparing: () -> Job? = { null },
    /** Live network toggle reported by [networkAllowed]. Null = the port's
     *  default. */
    private val allowNetwork: (() -> Boolean)? = null,
    private val proxy: () -> String = { "" },
    private val clientScript: () -> ByteArray? = { null },
) : SandboxPort {
    internal constructor(
        context: Context,
        state: SandboxState,
        onShared: (SharedFile) -> Unit = {},
    ) : this(
        dirs = SandboxDirs(context),
        currentStatus = { state.status.value },
        dnsServers = { dns(context) },
        bridges = true,
        version = versionOf(context),
        exporter = ShareExporter(context)::export,
        onShared = onShared,
        sync = { SkillsSync.sync(context, state) },
        skillFiles = { SkillsSync.bundled },
        startPreparing = { RuntimePreparer.ensure(context, true) },
        allowNetwork = { state.networkAllowed },
        proxy = { NetProxyStore.get(context).proxy() },
        clientScript = { context.assets.open("sandbox/mika").use { it.readBytes() } },
    )

    /** Byte budget for shares, one per sandbox. */
    private val quota = ShareQuota()

    private class SizeEntry(val bytes: Long, val at: Long)

    private val sizes = ConcurrentHashMap<String, SizeEntry>()

    override fun status(): SandboxStatus = currentStatus()

    override val tree: SandboxTree get() = dirs.tree

    override val files: WorkspaceFileGate get() = dirs.gate

    override fun networkAllowed(): Boolean = allowNetwork?.invoke() ?: super.networkAllowed()

    override suspend fun awaitReady(timeoutMs: Long): SandboxStatus {
        val now = status()
        if (now is SandboxStatus.Ready || now is SandboxStatus.Unsupported) return now
        // Nothing is being prepared, so waiting cannot change the status.
        val job = startPreparing() ?: return status()
        withTimeoutOrNull(timeoutMs) { job.join() }
        return status()
    }

    /** The bundled client script, read once on first use; null means there is
     *  none to install. */
    private val bundledClient: ByteArray? by lazy { clientScript() }

    override suspend fun run(
        workspace: String,
        argv: List<String>,
        cwd: String?,
        timeoutMs: Long,
        onProgress: (String) -> Unit,
    ): CommandResult = runWithPhone(workspace, argv, cwd, timeoutMs, onProgress, null)

    override suspend fun runWithPhone(
        workspace: String,
        argv: List<String>,
        cwd: String?,
        timeoutMs: Long,
        onProgress: (String) -> Unit,
        phone: PhoneCommandHandler?,
    ): CommandResult {
        val network = (status() as? SandboxStatus.Ready)?.network == true
        // `cwd` null or empty -> the workspace root (""); otherwise a `/workspace`
        // path, made relative to the workspace.
        val rel = cwd?.takeIf { it.isNotEmpty() }?.let {
            SandboxPaths.normalize(it)
                ?.takeIf { abs -> SandboxPaths.isWritable(abs) }
                ?.removePrefix("/workspace")
                ?.trimStart('/')
                ?: throw SandboxError(
                    "path_outside_workspace",
                    "cwd must be a directory inside /workspace.",
                    recoverable = true,
                )
        } ?: ""
        prepare()
        val timeoutSec = ((timeoutMs + 999) / 1000).coerceIn(1, 3600).toInt()
        val out = tree.shared {
            val workspaceFile = withContext(Dispatchers.IO) {
                if (bridges) syncClientScript()
                if (network) writeResolvConf()
                files.mkdir(dirs.workspace(workspace), rel)
            }
            val cmd = ProcRunner.argv(dirs, workspaceFile, rel, timeoutSec, network, standIns(), argv)
            val session = if (bridges) {
                bridgeFor(workspace, network, onProgress, phone).open()
            } else {
                null
            }
            try {
                val env = ProcRunner.env(
                    dirs, session?.name, session?.token, workspace,
                    if (network) proxy() else "",
                )
                launch(cmd, env, timeoutSec * 1_000L + 10_000L)
            } finally {
                session?.close()
            }
        }
        sizes.remove(workspace) // the run may have written; re-measure lazily
        val text = String(out.output, Charsets.UTF_8)
        // Exit 125 with the launcher's diagnostic as the last line: the network
        // cannot be cut off on this device.
        if (out.exitCode == 125) {
            val tail = text.trimEnd().lineSequence().lastOrNull().orEmpty()
            if (tail.startsWith("mikarun: network isolation unavailable")) {
                throw SandboxError(
                    "sandbox_network_isolation_unavailable",
                    "The sandbox cannot cut off the network on this device, so commands are " +
                        "refused while network access is off. ($tail)",
                )
            }
        }
        // The launcher's own `timeout` arrives as exit 124; it only counts as a
        // timeout when the run lasted (almost) the whole limit.
        val timeout = out.timedOut || launcherTimedOut(out.exitCode, out.durationMs, timeoutSec)
        return CommandResult(
            exitCode = if (out.timedOut) 124 else out.exitCode,
            timedOut = timeout,
            // A SIGKILL exit (137) that isn't a timeout is reported as an OOM kill.
            oomKilled = !timeout && out.exitCode == 137,
            durationMs = out.durationMs,
            output = text,
            truncated = out.droppedBytes,
            network = network,
        )
    }

    override suspend fun openProcess(
        workspace: String,
        argv: List<String>,
        cwd: String?,
    ): SandboxProcess {
        val network = (status() as? SandboxStatus.Ready)?.network == true
        val rel = cwd?.takeIf { it.isNotEmpty() }?.let {
            SandboxPaths.normalize(it)
                ?.takeIf { abs -> SandboxPaths.isWritable(abs) }
                ?.removePrefix("/workspace")
                ?.trimStart('/')
                ?: throw SandboxError(
                    "path_outside_workspace",
                    "cwd must be a directory inside /workspace.",
                    recoverable = true,
                )
        } ?: ""
        prepare()
        val started = AtomicReference<Process?>(null)
        // When the lease is revoked (the tree is being reset), the process is
        // killed directly.
        val window = tree.lease { started.get()?.let { stopNow(it) } }
        return try {
            val process = tree.shared {
                val workspaceFile = withContext(Dispatchers.IO) {
                    if (bridges) syncClientScript()
                    if (network) writeResolvConf()
                    files.mkdir(dirs.workspace(workspace), rel)
                }
                val cmd = ProcRunner.argv(dirs, workspaceFile, rel, 3600, network, standIns(), argv)
                val env = ProcRunner.env(dirs, null, null, workspace, if (network) proxy() else "")
                // Spawn on the launcher thread without cancellation; if the lease
                // was revoked meanwhile, kill the fresh process and refuse.
                val p = withContext(launcherThread + NonCancellable) {
                    ProcessBuilder(cmd).redirectErrorStream(false).apply { environment().putAll(env) }.start()
                }
                started.set(p)
                if (window.revoked) {
                    stopNow(p)
                    throw SandboxError(
                        "sandbox_busy",
                        "The sandbox is being reset; try again later.",
                        recoverable = true,
                    )
                }
                p
            }
            SandboxProcessHandle(process, window)
        } catch (throwable: Throwable) {
            started.get()?.let { stopNow(it) }
            window.close()
            throw throwable
        }
    }

    override fun hostPath(workspace: String, sandboxPath: String, forWrite: Boolean): File? {
        val abs = SandboxPaths.normalize(sandboxPath) ?: return null
        return when {
            SandboxPaths.isWritable(abs) -> SandboxPaths.resolveHost(
                dirs.workspace(workspace), abs.removePrefix("/workspace").trimStart('/'),
            )
            !forWrite && inSkills(abs) -> SandboxPaths.resolveHost(
                dirs.skills, abs.removePrefix("/opt/mika/skills").trimStart('/'),
            )
            else -> null
        }
    }

    override fun hostRoot(workspace: String, normalized: String, forWrite: Boolean): Pair<File, String>? = when {
        SandboxPaths.isWritable(normalized) -> dirs.workspace(workspace).also {
            if (forWrite) it.mkdirs()
        } to normalized.removePrefix("/workspace").trimStart('/')
        forWrite || !inSkills(normalized) -> null // skills are read-only; other guest paths have no host root
        else -> dirs.skills to normalized.removePrefix("/opt/mika/skills").trimStart('/')
    }

    fun uploadCheck(workspace: String, sandboxPath: String): WorkspacePathCheck {
        hostPath(workspace, sandboxPath, forWrite = true) ?: return WorkspacePathCheck.Outside
        val abs = SandboxPaths.normalize(sandboxPath) ?: return WorkspacePathCheck.Outside
        val (within, rel) = hostRoot(workspace, abs, forWrite = false)
            ?: return WorkspacePathCheck.Outside
        return try {
            files.openRead(within, rel).close()
            WorkspacePathCheck.Ok
        } catch (e: SandboxError) {
            if (e.code == "path_outside_workspace") WorkspacePathCheck.Outside
            else WorkspacePathCheck.NotFound
        }
    }

    override suspend fun share(file: File, name: String): String {
        val export = exporter ?: throw SandboxError(
            "share_unavailable",
            "Saving files to Downloads is not available in this version.",
        )
        // Only files inside a workspace can be shared; checked before the file
        // is opened.
        val (within, rel) = withContext(Dispatchers.IO) { workspaceOf(file) } ?: throw SandboxError(
            "path_outside_workspace",
            "Only files inside /workspace can be shared.",
            recoverable = true,
        )
        // The size is reserved against the quota when the file is opened and
        // settled with the exported size afterwards.
        return withContext(Dispatchers.IO) { files.openRead(within, rel) }.use { source ->
            val size = source.size
            quota.reserve(size)
            val exportedAs = try {
                export(source, name)
            } catch (e: Throwable) {
                quota.release(size)
                throw mapExportError(e)
            }
            quota.settle(size, exportedAs.size)
            onShared(exportedAs)
            exportedAs.savedAs
        }
    }

    private fun mapExportError(e: Throwable): Throwable = when (e) {
        is CancellationException, is SandboxError -> e
        is FileTooLarge -> SandboxError(
            "file_too_large",
            "At most 100 MB can be shared.",
            recoverable = true,
        )
        is Exception -> {
            Log.w("AndroidSandbox", "export to Downloads failed", e)
            SandboxError(
                "share_failed", "Saving to Downloads failed.", recoverable = true,
            )
        }
        else -> e
    }

    /** Splits a file under `work/` into its workspace directory and the
     *  `/`-separated path inside it; anything outside a workspace (after
     *  canonicalization resolves symlinks and `..`) gives null. */
    private fun workspaceOf(file: File): Pair<File, String>? {
        val root = dirs.work.canonicalFile
        val path = file.canonicalFile.toRelativeString(root)
        if (path.startsWith("..") || path.isEmpty() || File(path).isAbsolute) return null
        val id = path.substringBefore(File.separatorChar)
        if (id == path) return null // the workspace directory itself, not a file inside it
        return File(root, id) to path.substringAfter(File.separatorChar).replace(File.separatorChar, '/')
    }

    override fun freeBytes(): Long =
        dirs.root.takeIf { it.exists() }?.usableSpace
            ?: dirs.root.parentFile?.usableSpace
            ?: 0

    override fun workspaceBytes(workspace: String): Long {
        val now = System.currentTimeMillis()
        sizes[workspace]?.takeIf { now - it.at < SIZE_TTL_MS }?.let { return it.bytes }
        val bytes = treeBytes(dirs.workspace(workspace).toPath())
        sizes[workspace] = SizeEntry(bytes, now)
        return bytes
    }

    @Synchronized
    override fun saveOutput(workspace: String, text: String): String {
        val root = dirs.workspace(workspace)
        root.mkdirs()
        // create-new keeps the numbers unique: if two saves pick the same
        // number, the loser gets file_exists and tries the next one.
        var n = files.list(root, ".mika").mapNotNull { OUT_NAME.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }.maxOrNull()
            ?.plus(1) ?: 1
        repeat(100) {
            val name = ".mika/out-$n.txt"
            try {
                files.createNew(root, name, ".mika").use { it.write(text.toByteArray(Charsets.UTF_8)) }
                return "/workspace/$name"
            } catch (e: SandboxError) {
                if (e.code != "file_exists") throw IOException("cannot save output: ${e.code}")
            }
            n++
        }
        throw IOException("cannot save output: too many files")
    }

    override fun scriptManifest(skillPath: String): List<ScriptEntry> {
        val raw = skillFiles()["$skillPath/scripts/manifest.json"] ?: return emptyList()
        return ScriptManifest.parse(raw.toString(Charsets.UTF_8))
    }

    override suspend fun prepare() {
        try {
            sync()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best-effort: a failed skill sync is logged, not thrown.
            Log.w("AndroidSandbox", "skill sync failed", e)
        }
    }

    /** Installs the bundled client script into the rootfs unless an identical,
     *  executable copy is already there. */
    private fun syncClientScript() {
        val bundled = bundledClient ?: return
        val current = runCatching {
            dirs.gate.openRead(dirs.rootfs, "usr/local/bin/mika").use {
                it.size == bundled.size.toLong() && it.read(0L, bundled.size).contentEquals(bundled)
            }
        }.getOrDefault(false)
        if (!current || !File(dirs.rootfs, "usr/local/bin/mika").canExecute()) {
            dirs.gate.replace(dirs.rootfs, "usr/local/bin/mika", bundled, 493) // mode 0755
        }
    }

    override suspend fun verifyScript(skillPath: String, file: String): Boolean {
        val rel = "$skillPath/$file"
        // Without the bundled bytes there is nothing to verify against.
        val bytes = skillFiles()[rel] ?: return false
        // Comparing touches the disk, so it runs on the IO dispatcher.
        if (withContext(Dispatchers.IO) { SkillsSync.matches(dirs, rel, bytes) }) return true
        // A mismatch may just mean the installed skills are stale: sync once and
        // check again.
        prepare()
        return withContext(Dispatchers.IO) { SkillsSync.matches(dirs, rel, bytes) }
    }

    private fun bridgeFor(
        workspace: String,
        network: Boolean,
        onProgress: (String) -> Unit,
        phone: PhoneCommandHandler?,
    ): SandboxBridge = SandboxBridge(
        onProgress = onProgress,
        share = { path, name ->
            val (target, saveAs) = withContext(Dispatchers.IO) {
                (hostPath(workspace, path, forWrite = false) ?: throw SandboxError(
                    "path_outside_workspace",
                    "Only files inside /workspace can be shared.",
                    recoverable = true,
                )) to name
            }
            share(target, saveAs)
        },
        status = {
            buildJsonObject {
                put("version", version)
                put("network", network)
                put("workspace", "/workspace")
            }
        },
        // Phone commands are offered only when a handler is given.
        phone = phone?.let { { name, args -> it.execute(name, args) } },
    )

    private fun standIns(): List<String> =
        dirs.procStandIns.list()?.sorted() ?: emptyList()

    /** Writes the host's DNS servers (or the fallback list when none are known)
     *  into the rootfs resolv.conf. */
    private fun writeResolvConf() {
        val servers = runCatching { dnsServers() }.getOrDefault(emptyList()).ifEmpty { FALLBACK_DNS }
        val contents = servers.joinToString("") { "nameserver $it\n" }.toByteArray(Charsets.UTF_8)
        files.replace(dirs.rootfs, "etc/resolv.conf", contents)
    }

    /** The launcher's own `timeout` exits 124; it counts as a timeout only when
     *  the run lasted the whole limit, give or take half a second. */
    internal fun launcherTimedOut(exitCode: Int, durationMs: Long, timeoutSec: Int): Boolean =
        exitCode == 124 && durationMs >= timeoutSec * 1_000L - 500L

    companion object {
        /** One task's sandbox capability: its own sandbox, so its share quota is the task's; [onShared] gets each file it shares. */
        fun capability(context: Context, onShared: (SharedFile) -> Unit = {}) =
            SandboxCapability(AndroidSandbox(context, SandboxState.get(context), onShared))

        /** Whether the normalized guest path [abs] lies in the read-only `/opt/mika/skills`. */
        private fun inSkills(abs: String) = abs == "/opt/mika/skills" || abs.startsWith("/opt/mika/skills/")

        private val OUT_NAME = Regex("^out-(\\d+)\\.txt$")
        private const val SIZE_TTL_MS = 60_000L

        private fun versionOf(context: Context): String =
            runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull() ?: ""

        /** The active network's DNS server addresses. */
        internal fun dns(context: Context): List<String> {
            val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
            val active = connectivity.activeNetwork ?: return emptyList()
            val link = connectivity.getLinkProperties(active) ?: return emptyList()
            return link.dnsServers.mapNotNull { it.hostAddress }
        }

        /** Total size of the files under [root]; 0 when it isn't a directory. */
        internal fun treeBytes(root: Path): Long {
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return 0L
            var total = 0L
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    total += attrs.size()
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                    FileVisitResult.CONTINUE
            })
            return total
        }

        /** Starts [cmd] on the launcher thread, collects its output and waits at
         *  most [limitMs] before killing it. A cancelled caller abandons the
         *  process to a reaper thread. */
        internal suspend fun launch(
            cmd: List<String>,
            env: Map<String, String>,
            limitMs: Long,
            start: (ProcessBuilder) -> Process = { it.start() },
        ): ProcOutcome {
            val startedAt = System.nanoTime()
            var process: Process? = null
            try {
                withContext(launcherThread + NonCancellable) {
                    process = start(ProcessBuilder(cmd).redirectErrorStream(true).apply { environment().putAll(env) })
                }
            } catch (e: CancellationException) {
                process?.let { abandon(it) }
                throw e
            }
            val proc = process!!
            val output = OutputCollector()
            val reader = thread(isDaemon = true, name = "mika-sandbox-output") {
                runCatching { proc.inputStream.use { output.drain(it) } }
            }
            try {
                coroutineContext.ensureActive()
                proc.outputStream.close()
                val exited = runInterruptible(Dispatchers.IO) { proc.waitFor(limitMs, TimeUnit.MILLISECONDS) }
                if (!exited) proc.destroyForcibly()
                val code = runInterruptible(Dispatchers.IO) { proc.waitFor() }
                runInterruptible(Dispatchers.IO) { reader.join(2000L) }
                // A grandchild may still hold the pipe open; stop reading.
                if (reader.isAlive) runCatching { proc.inputStream.close() }
                val (bytes, dropped) = output.snapshot()
                return ProcOutcome(code, bytes, dropped, !exited, (System.nanoTime() - startedAt) / 1_000_000)
            } catch (e: CancellationException) {
                abandon(proc)
                throw e
            }
        }

        private fun abandon(process: Process) {
            process.destroy()
            thread(isDaemon = true, name = "mika-sandbox-reaper") {
                if (!process.waitFor(3000L, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly()
                }
            }
        }
    }
}
