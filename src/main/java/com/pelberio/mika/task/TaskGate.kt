/*
 * Holds an engine between steps until it may safely run the next one. It reads state flows for
 * lock and shell status, plus flags set by onTaskMovedAway, onUserOnPage and resume. pass checks
 * the gates in priority order, publishes a Held state through setWaiting while blocked, suspends
 * on the relevant flow, and re-checks everything after each wake. resume bumps a monotonic
 * counter, and each wait compares against a saved count, so only a resume after that point
 * releases it.
 */
package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * 執行閘：step 之間的開關。[pass] 在「跑下一個 step 之前」依序擋住——使用者在頁面上 → 等他
 * 離開；裝置殼失聯 → 別打開關不存在的通道；使用者走開了 → 回到任務 app 再說；螢幕沒解鎖 →
 * 鎖屏不 dispatch、不改手機狀態。
 */
class TaskGate(
    private val locked: StateFlow<Boolean>,
    private val shellAvailable: StateFlow<Boolean>,
    private val moveBack: suspend () -> Boolean,
) {
    /** 走開當下的 [resumes]：走開之前的 /resume 不算數。 */
    @Volatile
    private var resumesAtMove = 0

    /** 飛行中的任務離開了任務 app。 */
    private val movedAway = MutableStateFlow(false)

    /** 使用者在頁面上；[resume] 時清掉。 */
    private val userOnPage = MutableStateFlow(false)

    val movedAwayPending: Boolean get() = movedAway.value

    val userOnPagePending: Boolean get() = userOnPage.value

    fun onTaskMovedAway() {
        // The count is saved only on the first move while the flag is still set, so later moves
        // cannot push the baseline past a resume the user already gave.
        if (!movedAway.value) resumesAtMove = resumes.value
        movedAway.value = true
    }

    fun onUserOnPage() { userOnPage.value = true }

    fun resume() {
        // Raising the counter wakes every wait whose saved count is now stale, including waits
        // started by pauseForUser.
        resumes.update { it + 1 }
        userOnPage.value = false
    }

    /**
     * Engine 在「跑下一個 step 之前」呼叫。依序擋住：使用者在頁面上 → 裝置殼斷線不開通道 →
     * 任務 app 已不在前景要回去 → 鎖屏不 dispatch、不改手機狀態。
     *
     * [phone]（預設 true）：本 step 是否動手機狀態——false 時跳過殼斷線與走開兩道閘。
     * 等待改用 StateFlow.first()——恢復條件成立立刻醒來。
     *
     * [setWaiting]：閘 → observable（Held/null）。
     */
    suspend fun pass(
        phone: () -> Boolean = { true },
        setWaiting: (TaskState?) -> Unit,
    ) {
        // After any wait the loop starts over, because another gate may have closed in the
        // meantime, and phone() is re-read on each pass.
        while (true) {
            val touchesPhone = phone()
            when {
                // 使用者在頁面上：最高優先。
                userOnPage.value -> { setWaiting(TaskState.Held(paused(USER_ON_PAGE))); userOnPage.first { waiting -> !waiting } }
                touchesPhone && !shellAvailable.value -> pauseUntilResume(SHELL_DOWN, setWaiting)
                touchesPhone && movedAway.value -> {
                    // This waits against the count saved at move time: if the count was 3 and a
                    // resume has already made it 4, this returns at once.
                    pauseUntilResume(MOVED_AWAY, setWaiting, seen = resumesAtMove)
                    // 回不去就等下一次 /resume 再試；殼斷了就不試。
                    while (shellAvailable.value && !moveBack()) { pauseUntilResume(MOVE_BACK_FAILED, setWaiting) }
                    // 殼還在才清旗標。
                    if (shellAvailable.value) movedAway.value = false
                }
                // This is the only exit: every gate is open, so the Held state is cleared with
                // null.
                !locked.value -> { setWaiting(null); return }
                else -> { setWaiting(TaskState.Held(LOCKED)); locked.first { isLocked -> !isLocked } }
            }
        }
    }

    /**
     * 需使用者動作的暫停：推 [TaskState.Held] 並等下一次 [resume]。
     */
    suspend fun pauseForUser(why: String, setWaiting: (TaskState?) -> Unit) {
        // The count is read before publishing Held, so a resume arriving right after setWaiting
        // still wakes this wait.
        val wake = resumes.value  // resume 單調遞增
        setWaiting(TaskState.Held(GateReason("paused", why, true, true)))
        resumes.first { it != wake }
    }

    /**
     * By default the baseline is the current count, so only a resume made after this call releases
     * it.
     */
    private suspend fun pauseUntilResume(why: String, setWaiting: (TaskState?) -> Unit, seen: Int = resumes.value) {
        // reason 給 UI 顯示。
        setWaiting(TaskState.Held(paused(why)))
        resumes.first { count -> count != seen }
    }

    /** [resume] 的單調計數。 */
    private val resumes = MutableStateFlow(0)

    companion object {
        // Each of these strings is resolved through tr on every read, not cached.
        val MOVED_AWAY: String get() = tr(R.string.gate_moved_away)
        val MOVE_BACK_FAILED: String get() = tr(R.string.gate_move_back_failed)
        val SHELL_DOWN: String get() = tr(R.string.gate_shell_down)
        val USER_ON_PAGE: String get() = tr(R.string.gate_user_on_page)

        val LOCKED: GateReason = GateReason("waiting_unlock")

        fun paused(why: String): GateReason = GateReason("paused", why, true)

        fun userStep(why: String): GateReason = GateReason("waiting_user", why, needsUser = true)

        /** app=null 時改用系統文案。 */
        fun pickCopy(app: String?): String =
            if (app != null) tr(R.string.gate_pick_app, app) else tr(R.string.gate_pick_system)

        /** app=null 時用保守句。 */
        fun finishCopy(app: String?): String =
            if (app != null) tr(R.string.gate_finish_app, app) else tr(R.string.gate_finish_unknown)
    }
}
