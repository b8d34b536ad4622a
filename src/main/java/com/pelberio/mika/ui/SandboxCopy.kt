package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.uiLocale

/** Copy for the sandbox page's storage use. */
object SandboxCopy {
    val USAGE_TITLE: String get() = tr(R.string.sandbox_usage_title)
    val USAGE_NOTE: String get() = tr(R.string.sandbox_usage_note)
    val CLEAR_ALL: String get() = tr(R.string.sandbox_clear_all)
    val CLEAR_ALL_TITLE: String get() = tr(R.string.sandbox_clear_all_title)
    val CLEAR_ALL_BODY: String get() = tr(R.string.sandbox_clear_all_body)

    /** A byte count in binary units, e.g. "1.2 GB". */
    fun size(bytes: Long): String {
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var v = bytes.toDouble()
        var i = 0
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        return if (i == 0) "$bytes B" else String.format(uiLocale(), "%.1f %s", v, units[i])
    }

    /** The fixed parts of the sandbox and their sizes; workspaces are listed on their own. */
    fun usageRows(u: SandboxUsage): List<Pair<String, Long>> = listOf(
        tr(R.string.sandbox_usage_system) to u.rootfsBytes,
        tr(R.string.sandbox_usage_skills) to u.skillsBytes,
        tr(R.string.sandbox_usage_workspaces) to u.workspaces.sumOf { it.bytes },
    )

    /** A workspace by its conversation's title as the drawer shows it, else by its folder. */
    fun workspaceTitle(ws: WorkspaceUsage): String = ws.conversationTitle?.let(ChatCopy::plainTitle)?.ifBlank { null } ?: ws.dirName

    fun workspaceUsageText(ws: WorkspaceUsage): String = size(ws.bytes)

    fun clearBody(ws: WorkspaceUsage): String = tr(R.string.sandbox_clear_body, workspaceTitle(ws), size(ws.bytes))
}
