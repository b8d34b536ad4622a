package com.pelberio.mika.cap.sandbox

import android.content.Context
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Starts (once at a time) the preparation that installs the rootfs and checks network isolation. */
object RuntimePreparer {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Job? = null

    /** The preparation under way or just started; null when there is nothing to prepare ([force] retries a Broken one). */
    @Synchronized
    fun ensure(context: Context, force: Boolean): Job? {
        running?.takeIf { it.isActive }?.let { return it }
        val app = context.applicationContext
        val state = SandboxState.get(app)
        val now = state.status.value
        if (now is SandboxStatus.Unsupported || now is SandboxStatus.Ready) return null
        if (now is SandboxStatus.Broken && !force) return null
        return scope.launch {
            state.set(SandboxStatus.Installing(0))
            val status = runCatching {
                RootfsInstaller.create(app).install { state.set(SandboxStatus.Installing(it)) }
                state.found()
            }.getOrElse { SandboxStatus.Broken(it.message ?: it.javaClass.simpleName) }
            state.set(status)
            if (status is SandboxStatus.Ready) state.isolationIssue = isolationProbe(app, state)
        }.also { running = it }
    }

    /** Runs `true` without network: the launcher's exit 125 diagnostic, or null when isolation works. */
    private suspend fun isolationProbe(context: Context, state: SandboxState): String? {
        val dirs = SandboxDirs(context)
        val out = AndroidSandbox.launch(ProcRunner.argv(dirs, dirs.root, "", 10, false, emptyList(), listOf("true")),
            ProcRunner.env(dirs, null, null, "", ""), 20_000L)
        val tail = String(out.output).trimEnd().lineSequence().lastOrNull().orEmpty()
        return tail.takeIf { out.exitCode == 125 && it.startsWith("mikarun:") }
    }
}
