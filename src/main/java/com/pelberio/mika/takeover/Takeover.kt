/*
 * Runs the handover of a task that is waiting on the user. onState moves it between None, Waiting
 * and HandedOver, and handOver, the give-back methods, putAside, cancel and the timer move it on
 * under one mutex. A handover first goes to the port's main web view. When the port reports no web
 * view, the task is moved to the main display and its package's sound and input watching are
 * switched on. Giving back undoes whichever path was taken, then resumes the task through the port
 * with a HandBack. With a queue, only the front instance can hand over or run the wait timer.
 */
package com.pelberio.mika.takeover

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.tool.HandBack
import com.pelberio.mika.core.tool.HandBackOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 移交交互状态机。 */
class Takeover(
    private val port: TakeoverPort,
    private val scope: CoroutineScope,
    private val queue: TakeoverQueue? = null,
    private val now: () -> Long = System::currentTimeMillis,
) {
    enum class Stage { None, Waiting, HandedOver }

    /** 用户能看到的移交故障。 */
    enum class Problem {
        /** 切不到主屏。 */
        MoveToMainFailed,
        /** 回退失败。 */
        MoveBackFailed,
        /** 主 Web 被占用。 */
        WebBusy,
    }

    private val _stage = MutableStateFlow(Stage.None)
    val stage: StateFlow<Stage> = _stage.asStateFlow()
    private val _problem = MutableStateFlow<Problem?>(null)
    val problem: StateFlow<Problem?> = _problem.asStateFlow()

    private val mutex = Mutex()

    val handedOver: Boolean
        get() = _stage.value == Stage.HandedOver

    /**
     * Holds the waiting state that was last given back. Because onState checks identity, a repeat
     * of that same object does not reopen a wait.
     */
    @Volatile private var answered: TaskState.WaitingTakeover? = null
    /**
     * Stays -1 when no task was moved, for example on the web path or when no task id could be
     * found.
     */
    private var handed: Int = -1            // 实际切到主屏的被托管任务
    private var handedPackage: String? = null
    private var handedAt: Long = 0
    private var handedWeb: Boolean = false  // 交给 Mika Web 的

    @Volatile private var current: TaskState.WaitingTakeover? = null
    /**
     * Goes up once per new wait. UI actions pass it back, so an action issued for an older wait is
     * refused after a timeout or another action has already settled it.
     */
    @Volatile var waitKey: Int = 0
        private set
    private var timer: Job? = null

    fun onState(state: TaskState) {
        if (state is TaskState.WaitingTakeover) {
            // This only fires from None. A new waiting state that arrives during Waiting or
            // HandedOver is ignored, and current keeps the earlier one.
            if (state !== answered && _stage.value == Stage.None) {
                current = state
                queue?.join(this)
                waitKey += 1            // 每个新挂起点换一把钥匙
                _problem.value = null
                _stage.value = Stage.Waiting
                // A queued instance that is not at the front gets no timer yet. reachedFront arms
                // it later.
                if (queue == null || queue.isFirst(this)) armTimer(state)
            }
        } else {
            // Any state other than a wait tears everything down without calling port.resume.
            stopTimer()
            if (_stage.value == Stage.HandedOver) port.stopWatching()
            current = null
            answered = null
            // This is launched because onState cannot suspend. The flag is cleared at once, so it
            // is not launched twice.
            if (handedWeb) scope.launch { port.returnWeb(false) }
            handedWeb = false
            queue?.leave(this)
            handed = -1
            handedPackage = null
            _stage.value = Stage.None
            _problem.value = null
        }
    }

    suspend fun handOver(key: Int? = null): Boolean = mutex.withLock {
        if (_stage.value != Stage.Waiting) return false
        if (key != null && key != waitKey) return false  // 已被超时或其他操作定夺
        if (queue != null && !queue.isFirst(this)) return false  // 只移交排在队首的求助
        _stage.value = Stage.HandedOver
        val reason = current?.reason ?: "other"
        // The port's answer has three values: true means the web view took it, false means it
        // refused, and null means there is no web view.
        val web = port.showWeb(reason, waitKey)
        if (web == true) {                   // 主 Web 接住
            handedWeb = true
            stopTimer()
            handedAt = now()
            _problem.value = null
            return true
        }
        if (web == false) {                  // 主 Web 没接住
            _stage.value = Stage.Waiting     // 回等待态，用户可取消或稍后再试
            _problem.value = if (port.webBusy()) Problem.WebBusy else Problem.MoveToMainFailed
            return false
        }
        // web == null：无主 Web，把任务移到主屏
        val top = port.agentTopTask()
        // If agentTopTask gives null or -1, targetTask is used. If that is negative too, nothing
        // is moved, no package is watched, and the handover still succeeds.
        val id = if (top != null && top >= 0) top else port.targetTask()
        if (id >= 0) {
            if (!port.moveToMain(id)) {
                _stage.value = Stage.Waiting
                _problem.value = Problem.MoveToMainFailed
                return false
            }
            handed = id
            handedPackage = port.packageOf(id) ?: port.targetPackage()
        }
        stopTimer()
        handedAt = now()
        _problem.value = null
        handedPackage?.let {
            port.setSound(it, true)
            port.watchInput(it)
        }
        return true
    }

    suspend fun handBack(key: Int? = null) = giveBack(HandBack(HandBackOutcome.complete), key)

    /** 用户亲自完成。 */
    suspend fun finishedMyself(key: Int? = null) =
        giveBack(HandBack(HandBackOutcome.complete, finishedByUser = true), key)

    /** 跳过本次求助。 */
    suspend fun skip(key: Int? = null) = giveBack(HandBack(HandBackOutcome.skipped), key)

    /** 把交给 Web 的移交暂时收回，回到等待态并重新计时。 */
    suspend fun putAside(key: Int? = null): Boolean = mutex.withLock {
        // This only applies to a web handover. A handover to the main display cannot be put aside.
        if (_stage.value != Stage.HandedOver || !handedWeb) return false
        if (key != null && key != waitKey) return false
        port.returnWeb(false)
        handedWeb = false
        _stage.value = Stage.Waiting
        // The wait restarts with a full timeout. waitKey is unchanged, so the same key still
        // works.
        current?.let { armTimer(it) }
        true
    }

    /** 取消移交并通知端口。 */
    suspend fun cancel() {
        mutex.withLock {
            stopTimer()
            if (handedWeb) {
                port.returnWeb(false)
                handedWeb = false
            }
            if (_stage.value == Stage.HandedOver) port.stopWatching()
            handed = -1
            handedPackage = null
            _stage.value = Stage.None
            _problem.value = null
            queue?.leave(this)
            // The port is told to cancel instead of resume. answered is not set here.
            port.cancel()
        }
    }

    /** 空 key 总是放行；非空 key 须与当前 waitKey 相同。 */
    private fun keyMatches(key: Int?): Boolean {
        return key == null || key == waitKey
    }

    private suspend fun giveBack(back: HandBack, key: Int?) = mutex.withLock {
        if (!keyMatches(key)) return@withLock false  // 已被用户或超时定夺
        giveBackLocked(back)
    }

    private suspend fun giveBackLocked(rawBack: HandBack): Boolean {
        var back = rawBack
        // From Waiting there is nothing to undo, so the code goes straight to resuming.
        if (_stage.value == Stage.None) return false
        if (_stage.value == Stage.HandedOver && handedWeb) {
            val clean = back.outcome == HandBackOutcome.complete
            val session = port.returnWeb(clean)
            // Timing and input figures are attached only for a complete outcome. A skip passes
            // just its outcome.
            if (clean) back = back.copy(elapsed = now() - handedAt,
                inputCount = session?.inputCount, stoppedAt = session?.stoppedAt)
            handedWeb = false
        } else if (_stage.value == Stage.HandedOver) {
            var session: HandoverActivity? = null
            if (back.outcome == HandBackOutcome.complete) {
                session = port.handoverActivity()
                back = back.copy(elapsed = now() - handedAt,
                    inputCount = session?.inputCount, stoppedAt = session?.stoppedAt)
            }
            // 收回范围 = 移交时切到主屏的任务 ∪ 当前目标任务
            val currentTask = port.targetTask()
            // For example, handed 7 and target 7 give [7]. handed -1 and target 9 give [9].
            val toReturn = listOf(handed, currentTask).filter { it >= 0 }.distinct()
            for (id in toReturn) {
                val display = port.displayOf(id)
                if (display != MAIN_DISPLAY) continue  // 不在主屏的不用收回
                if (!port.moveBack(id)) {
                    _problem.value = Problem.MoveBackFailed
                    // The stage stays HandedOver and the timer keeps running, so the user can
                    // retry the give-back.
                    return false                 // 不回等待：没回去的面不能被忘掉
                }
            }
            port.stopWatching()
            // 声音关闭：起始托管包 + 当前目标包
            for (pkg in setOfNotNull(handedPackage, port.targetPackage())) {
                port.setSound(pkg, false)
            }
            handed = -1
            handedPackage = null
        }
        stopTimer()
        _problem.value = null
        _stage.value = Stage.None
        // Marks this state as answered, so a repeated delivery of it does not start a new wait.
        answered = current
        queue?.leave(this)
        port.resume(back)
        return true
    }

    /** 队列里轮到本移交：开始等待计时。 */
    internal fun reachedFront() {
        val mine = current
        // The timer == null check stops a running countdown from being restarted.
        if (_stage.value == Stage.Waiting && mine != null && timer == null) armTimer(mine)
    }

    private fun armTimer(task: TaskState.WaitingTakeover) {
        timer?.cancel()
        timer = scope.launch {
            delay(TAKEOVER_WAIT_TIMEOUT_MS)
            mutex.withLock {
                if (_stage.value == Stage.Waiting && current === task) {
                    timer = null            // 先清掉自己的 job，giveBackLocked 不再取消正在运行的计时协程
                    giveBackLocked(HandBack(HandBackOutcome.timeout))
                }
            }
        }
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    /** 15 分钟无人移交 → 按超时交回。 */
    companion object {
        private const val MAIN_DISPLAY = 0
        /**
         * This is 900000 ms. The countdown starts again from zero each time armTimer runs.
         */
        const val TAKEOVER_WAIT_TIMEOUT_MS = 15 * 60_000L
    }
}
