/*
 * Watches a task on another display: locked mirrors LockState, which samples screen interactivity
 * and keyguard state on each refresh, and taskMovedAway polls two top tasks. Construction
 * registers the receiver right away, so close() must be called to unregister it and cancel
 * LockState's scope; taskMovedAway flows run in their collector's coroutine and stop only when it
 * is cancelled.
 */
package com.pelberio.mika.task

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.view.Display
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

/**
 * 锁屏状态由 SCREEN_OFF/SCREEN_ON/USER_PRESENT 广播触发刷新, 维护成 [locked];
 * 各屏顶 task 由轮询 [topTaskId] 得出, 用于 [taskMovedAway] 判定.
 *
 * @param topTaskId (displayId) → 该屏顶 task id.
 */
class DeviceStateWatcher(
    context: Context,
    private val topTaskId: (Int) -> Int,
) {
    private val appContext = context.applicationContext
    private val power = appContext.getSystemService(PowerManager::class.java)
    private val keyguard = appContext.getSystemService(KeyguardManager::class.java)
    /**
     * SupervisorJob keeps one failing child from cancelling the rest; this scope goes only to
     * LockState and ends in close().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock =
        LockState(
            read = { LockState.Reading(power.isInteractive, keyguard.isKeyguardLocked) },
            scope = scope,
        )
    val locked: StateFlow<Boolean> = lock.locked

    private val receiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                ctx: Context,
                intent: Intent,
            ) {
                // All three actions lead to the same refresh; the intent itself is never read.
                lock.refresh()
            }
        }

    init {
        val filter =
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appContext.registerReceiver(receiver, filter)
        }
        // Sets locked from the current state before any broadcast arrives.
        lock.refresh()
    }

    /**
     * [taskId] 压底 = 轮询见它不在本屏顶、却在主屏顶. 每 [POLL_MS] 轮询一次,
     * 只在由未压底变为压底时发出.
     */
    fun taskMovedAway(
        displayId: Int,
        taskId: Int,
    ): Flow<Unit> =
        flow {
            // Holds the last successful result; because it starts false, a task already moved away
            // at the first poll emits at once.
            var wasAlive = false
            while (true) {
                // 查询失败的一拍跳过, 保留上一拍的状态.
                val movedAway =
                    runCatching { isMovedAway(topTaskId(displayId), topTaskId(Display.DEFAULT_DISPLAY), taskId) }
                        .getOrNull()
                if (movedAway != null) {
                    // For results false, true, true, false, true this emits on the second and
                    // fifth polls.
                    if (movedAway && !wasAlive) emit(Unit)
                    wasAlive = movedAway
                }
                delay(POLL_MS)
            }
        }

    fun close() {
        // Swallows the exception unregisterReceiver throws on a second close().
        runCatching { appContext.unregisterReceiver(receiver) }
        scope.cancel()
    }

    companion object {
        const val POLL_MS = 500L

        /** 纯判定. taskId < 0 恒判未压底. */
        internal fun isMovedAway(
            agentTop: Int,
            mainTop: Int,
            taskId: Int,
        ): Boolean = taskId >= 0 && agentTop != taskId && mainTop == taskId
    }
}
