package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.knowledge.ScriptEntry
import com.pelberio.mika.core.workspace.SandboxError
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File

/**
 * Off-screen execution — the command sandbox the sandbox tools stand on.
 *
 * The agent-visible paths are the guest paths `/workspace/...` and `/opt/mika/skills/...`.
 * [hostPath] and [tree] are the host-side view of the same files.
 */
interface SandboxPort {
    /** The live sandbox state. */
    fun status(): SandboxStatus?

    /** Get the sandbox ready to run commands; the default does nothing. */
    suspend fun prepare() {}

    /** Wait up to [timeoutMs] for readiness; the default answers the current [status]. */
    suspend fun awaitReady(timeoutMs: Long): SandboxStatus? = status()

    /**
     * Whether the sandbox may touch the internet right now: true only when the runtime
     * is Ready AND its network mode is on.
     */
    fun networkAllowed(): Boolean = (status() as? SandboxStatus.Ready)?.network == true

    /**
     * Run one command inside the guest and return its result. [onProgress] receives
     * output snapshots while the command runs.
     */
    suspend fun run(
        workspace: String,
        argv: List<String>,
        cwd: String?,
        timeoutMs: Long,
        onProgress: (String) -> Unit,
    ): CommandResult

    /**
     * Like [run], but the command can call back into the app through [phone]. The default
     * simply runs the command without it.
     */
    suspend fun runWithPhone(
        workspace: String,
        argv: List<String>,
        cwd: String?,
        timeoutMs: Long,
        onProgress: (String) -> Unit,
        phone: PhoneCommandHandler?,
    ): CommandResult = run(workspace, argv, cwd, timeoutMs, onProgress)

    /**
     * Launch a long-running argv inside the guest and hand back its stdio, for a
     * subprocess MCP server. The default refuses.
     */
    suspend fun openProcess(
        workspace: String,
        argv: List<String>,
        cwd: String? = null,
    ): SandboxProcess = throw SandboxError(
        "sandbox_stdio_unsupported",
        "This device cannot run stdio MCP servers.",
        recoverable = true,
    )

    /** Whether a skill's bundled script passes its check; the default says yes. */
    suspend fun verifyScript(skillPath: String, file: String): Boolean = true

    /** Write [text] out into the workspace; returns the saved file's name. */
    fun saveOutput(workspace: String, text: String): String

    /** Share a finished output under [name]; returns its display path. */
    suspend fun share(file: File, name: String): String

    /** One skill's script manifest. */
    fun scriptManifest(skillPath: String): List<ScriptEntry>

    /** The workspace tree, for the file tools and the diff. */
    val tree: SandboxTree

    /** The file boundary gate the file tools stand on. */
    val files: WorkspaceFileGate

    /** Bytes in this workspace. */
    fun workspaceBytes(workspace: String): Long

    /** Free bytes on the host volume. */
    fun freeBytes(): Long

    /** The host directory behind [normalized] and the path inside it; null where it may not be reached. */
    fun hostRoot(
        workspace: String,
        normalized: String,
        forWrite: Boolean,
    ): Pair<File, String>?

    /** Resolve the guest path [sandboxPath] against the host directory that backs it. */
    fun hostPath(workspace: String, sandboxPath: String, forWrite: Boolean): File?
}
