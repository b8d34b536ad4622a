package com.pelberio.mika.core.workspace

import java.io.File

/** Guest path rules: `/workspace` is writable, everything is resolved without leaving its host root. */
object SandboxPaths {
    /** [p] as an absolute guest path with `.` and `..` resolved (a relative one is under /workspace); null when it climbs above `/`. */
    fun normalize(p: String): String? {
        val abs = if (p.startsWith("/")) p else "/workspace/$p"
        val parts = ArrayDeque<String>()
        for (part in abs.split('/')) {
            when (part) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull() ?: return null
                else -> parts.addLast(part)
            }
        }
        return "/" + parts.joinToString("/")
    }

    /** Whether the normalized guest path [abs] lies in the writable `/workspace`. */
    fun isWritable(abs: String): Boolean = abs == "/workspace" || abs.startsWith("/workspace/")

    /** The host file for [rel] under [root]; null when it (after links) leads outside [root]. */
    fun resolveHost(root: File, rel: String): File? {
        val base = root.canonicalFile
        val file = File(base, rel).canonicalFile
        return file.takeIf { it == base || it.path.startsWith(base.path + File.separator) }
    }
}
