/*
 * Turns the end of a task display into an Outcome: finish passes the mark keys to finishDisplay,
 * reads the kept and closed arrays and the note from the returned bundle, and stores the Outcome's
 * diagnostic line in lastLine before returning it.
 */
package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.cap.phone.shell.AppsAfterTask
import com.pelberio.mika.core.uistate.AfterTaskMarks
import com.pelberio.mika.shell.IMikaShell

/**
 * 收尾副面: 把保留/关闭清单交给 helper 分拣, 结果回传. finishDisplay 失败时只记日志,
 * 应用随副面一同关闭, 不抛到外层.
 */
object AppsAfterTaskEnd {
    private const val TAG = "AppsAfterTask"

    /** 最近一次收尾结果的诊断行. */
    @Volatile
    var lastLine: String? = null
        private set

    data class Outcome(
        val kept: List<String>,
        val closed: List<String>,
        val note: String?,
    ) {
        val detail: String
            get() {
                // An empty list shows as a dash and a null note is dropped, so kept [a, b] with
                // nothing closed gives "kept a,b; closed -".
                val head = "kept ${kept.joinToString(",").ifEmpty { "-" }}; closed ${closed.joinToString(",").ifEmpty { "-" }}"
                return listOfNotNull(head, note).joinToString("; ")
            }

        val diagnostics: String
            get() = AppsAfterTask.diagnosticsLine(kept.size, closed, note)
    }

    fun finish(
        shell: IMikaShell,
        displayId: Int,
        marks: AfterTaskMarks?,
    ): Outcome {
        val bundle =
            runCatching {
                shell.finishDisplay(
                    displayId,
                    marks?.keepKeys().orEmpty().toTypedArray(),
                    marks?.closeKeys().orEmpty().toTypedArray(),
                )
            }.onFailure { Log.w(TAG, "finishDisplay failed; apps close with the display", it) }.getOrNull()
        val outcome =
            bundle
                ?.let {
                    Outcome(
                        kept = it.getStringArray("kept")?.toList().orEmpty(),
                        closed = it.getStringArray("closed")?.toList().orEmpty(),
                        note = it.getString("note"),
                    )
                }
                ?: Outcome(kept = emptyList(), closed = emptyList(), note = "closed with the display (helper did not sort them)")
        lastLine = outcome.diagnostics
        return outcome
    }
}
