package com.pelberio.mika.core.uistate

import com.pelberio.mika.cap.phone.shell.AppAudioKey

/** The agent's marks of which apps stay open after the task ends and which close. */
class AfterTaskMarks {
    data class Mark(val keep: Boolean, val reason: String)

    private val marks = LinkedHashMap<String, Mark>()

    /** Marks the app ([user] null: the main one) to keep or close; returns the mark it replaces. */
    @Synchronized
    fun mark(packageName: String, user: Int?, keep: Boolean, reason: String): Mark? =
        marks.put(AppAudioKey.of(packageName, user), Mark(keep, reason))

    @Synchronized
    fun keepKeys(): List<String> = marks.filterValues { it.keep }.keys.toList()

    @Synchronized
    fun closeKeys(): List<String> = marks.filterValues { !it.keep }.keys.toList()
}
