package com.pelberio.mika.core.cap.sandbox

/** What may be saved to Downloads, and under which name. */
object ShareRules {
    private const val MAX_NAME = 120
    private val REFUSED = setOf("apk", "apks", "xapk", "apkm")

    /** A bare file name: no directories, no control characters, not `.` or `..`. */
    fun plainName(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it.isISOControl() }

    /** [name] shortened to [MAX_NAME] characters, keeping its extension. */
    fun fitName(name: String): String {
        if (name.length <= MAX_NAME) return name
        val ext = name.substringAfterLast('.', "").take(16)
        val keep = MAX_NAME - if (ext.isEmpty()) 0 else ext.length + 1
        return name.take(keep) + if (ext.isEmpty()) "" else ".$ext"
    }

    /** App installation packages are never shared. */
    fun refusedType(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in REFUSED
}
