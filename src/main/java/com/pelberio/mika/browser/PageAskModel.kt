/*
 * Maps a page's task state, plus whether the panel is open, to how the browser's ask UI should
 * appear: which row shows, whether it glows, and whether a state change should raise or lower the
 * panel. follow compares before and after, so the panel moves only on a transition. The pause
 * check runs first, so a state that is both paused for the user and needing the user retracts the
 * panel.
 */
package com.pelberio.mika.browser

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.task.TaskGate
import com.pelberio.mika.task.TaskService.Companion.isActive

/**
 * 浏览器"问一问"该怎么显示——按页上那份任务状态决定。
 */
object PageAskModel {
    /** 该亮哪行。[open] 优先；有活动任务时显示卡片，否则显示条。 */
    fun mode(state: TaskState?, open: Boolean): PageAskMode = when {
        // An open panel wins even with an active task, so Card appears only while the panel is
        // closed.
        open -> PageAskMode.Panel
        // A null state, meaning no task on the page, falls through to Bar.
        state != null && state.isActive() -> PageAskMode.Card
        else -> PageAskMode.Bar
    }

    /** 任务是否因用户在页上操作而暂停。 */
    fun pausedForUser(state: TaskState?): Boolean =
        state is TaskState.Held && state.reason.code == "paused" && state.reason.why == TaskGate.USER_ON_PAGE

    /** 任务正在运行时发光。 */
    fun glow(state: TaskState?): Boolean =
        state is TaskState.Running

    /** 这条状态是否需要用户介入。 */
    fun needsYou(state: TaskState?): Boolean = when (state) {
        is TaskState.WaitingInput, is TaskState.WaitingConfirmation, is TaskState.WaitingTakeover -> true
        is TaskState.Held -> state.reason.needsUser
        else -> false
    }

    /**
     * 一次状态变更该不该动面板：true 拉起、false 收回、null 不动。
     */
    fun follow(before: TaskState?, after: TaskState?): Boolean? = when {
        // 刚因用户在页上操作而暂停：收回面板。
        pausedForUser(after) && !pausedForUser(before) -> false
        // 刚变成需要用户介入：拉起面板。
        needsYou(after) && !needsYou(before) -> true
        else -> null
    }
}
