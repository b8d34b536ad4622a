package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr

/**
 * One running task on the screens page: [displayId] its virtual screen (-1 when it has none), [web] whether it
 * works in the browser, [acted] how many actions it has taken, [foreground] the app in front on its screen.
 */
data class ScreenRow(
    val key: String,
    val conversationId: String,
    val goal: String,
    val displayId: Int,
    val state: TaskState,
    val web: Boolean = false,
    val acted: Int = 0,
    val foreground: String? = null,
)

/** Wording of the screens page. */
object ScreensCopy {
    val TITLE: String get() = tr(R.string.drawer_screens)
    val EMPTY: String get() = tr(R.string.screens_empty)
    val NOTE: String get() = tr(R.string.screens_note)
    val PREVIEW: String get() = tr(R.string.screens_preview)
    val HIDE_PREVIEW: String get() = tr(R.string.screens_hide_preview)

    /** Where the task works: its virtual screen (with the app in front), the browser, or the main screen. */
    fun place(row: ScreenRow): String = when {
        row.displayId >= 0 && row.foreground != null -> tr(R.string.screens_virtual_app, row.displayId, row.foreground)
        row.displayId >= 0 -> tr(R.string.screens_virtual, row.displayId)
        row.web -> tr(R.string.drawer_browser)
        else -> tr(R.string.screens_main)
    }

    /** The task's state in a word or two. */
    fun state(state: TaskState): String = tr(
        when (state) {
            is TaskState.WaitingInput -> R.string.chat_wait_answer
            is TaskState.WaitingConfirmation -> R.string.chat_wait_approval
            is TaskState.WaitingTakeover -> R.string.chat_waiting_for_you
            is TaskState.Held -> R.string.chat_paused
            is TaskState.Succeeded -> R.string.done
            is TaskState.Failed -> R.string.screens_failed
            TaskState.Cancelled -> R.string.screens_cancelled
            else -> R.string.chat_working
        },
    )
}
