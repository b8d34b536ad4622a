package com.pelberio.mika.cap.sandbox

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The app's one view of the sandbox: its status, the user's network switch and an isolation problem found. */
class SandboxState private constructor(private val dirs: SandboxDirs, private val prefs: SharedPreferences) {
    private val _status = MutableStateFlow(found())
    val status: StateFlow<SandboxStatus> = _status.asStateFlow()

    /** The launcher's diagnostic when it could not cut the network off; null when isolation works. */
    @Volatile
    var isolationIssue: String? = null
        internal set

    /** The user's switch; a Ready status follows it so runs see the change. */
    var networkAllowed: Boolean
        get() = prefs.getBoolean(KEY_NETWORK, false)
        set(value) {
            prefs.edit().putBoolean(KEY_NETWORK, value).apply()
            _status.update { if (it is SandboxStatus.Ready) it.copy(network = value) else it }
        }

    internal fun set(status: SandboxStatus) {
        _status.value = status
    }

    /** Ready when the launcher and a rootfs are in place; Unsupported without a launcher. */
    internal fun found(): SandboxStatus = when {
        !dirs.launcher.canExecute() -> SandboxStatus.Unsupported("no sandbox launcher for ${Build.SUPPORTED_ABIS.firstOrNull()}")
        dirs.rootfs.list().isNullOrEmpty() -> SandboxStatus.NotInstalled
        else -> SandboxStatus.Ready(networkAllowed, Build.SUPPORTED_ABIS.firstOrNull().orEmpty(), baseVersion())
    }

    private fun baseVersion(): String =
        listOf("etc/alpine-release", "etc/debian_version").map { File(dirs.rootfs, it) }.firstOrNull { it.isFile }
            ?.readText()?.trim().orEmpty()

    /** Deletes the rootfs and prepares it again. */
    suspend fun rebuild(context: Context) {
        RootfsInstaller.create(context).reset()
        RuntimePreparer.ensure(context, true)?.join()
    }

    companion object {
        private const val KEY_NETWORK = "network"

        @Volatile
        private var instance: SandboxState? = null

        fun get(context: Context): SandboxState = instance ?: synchronized(this) {
            instance ?: SandboxState(
                SandboxDirs(context.applicationContext),
                context.applicationContext.getSharedPreferences("sandbox", Context.MODE_PRIVATE),
            ).also { instance = it }
        }
    }
}
