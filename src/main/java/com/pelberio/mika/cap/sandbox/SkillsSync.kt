package com.pelberio.mika.cap.sandbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keeps `skills/` (the guest's read-only `/opt/mika/skills`) equal to the skills bundled in assets `sandbox/skills`. */
internal object SkillsSync {
    private const val ASSETS = "sandbox/skills"

    /** The bundled skill files by their path under the skills root; read by the first [sync]. */
    @Volatile
    var bundled: Map<String, ByteArray> = emptyMap()
        private set

    suspend fun sync(context: Context, state: SandboxState) = withContext(Dispatchers.IO) {
        if (bundled.isEmpty()) bundled = read(context, ASSETS)
        val dirs = SandboxDirs(context)
        dirs.tree.shared {
            for ((rel, bytes) in bundled) {
                if (!matches(dirs, rel, bytes)) dirs.gate.replace(dirs.skills, rel, bytes, if ("/scripts/" in rel) 493 else 420)
            }
        }
    }

    /** Whether the installed copy of [rel] holds exactly [bytes]. */
    fun matches(dirs: SandboxDirs, rel: String, bytes: ByteArray): Boolean = runCatching {
        dirs.gate.openRead(dirs.skills, rel).use { it.size == bytes.size.toLong() && it.read(0, bytes.size).contentEquals(bytes) }
    }.getOrDefault(false)

    private fun read(context: Context, dir: String, prefix: String = ""): Map<String, ByteArray> {
        val names = context.assets.list(dir).orEmpty()
        if (names.isEmpty()) {
            return runCatching { mapOf(prefix.trimEnd('/') to context.assets.open(dir).use { it.readBytes() }) }
                .getOrDefault(emptyMap())
        }
        return names.flatMap { read(context, "$dir/$it", "$prefix$it/").entries }.associate { it.toPair() }
    }
}
