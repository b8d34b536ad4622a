package com.pelberio.mika.task

import android.content.Context
import com.pelberio.mika.ui.TaskActions
import kotlinx.coroutines.flow.StateFlow

/** The chat's task controls: each is sent to [TaskService], for the shown run or a conversation's run. */
class ServiceTaskActions(private val context: Context, private val state: TaskCenterState) : TaskActions {
    val webScreenOpen: StateFlow<Boolean> get() = state.webScreenOpen

    /** The latest run of [conversationId], or null when it has none. */
    fun runIn(conversationId: String): TaskRun? = state.runs.value.lastOrNull { it.conversationId == conversationId }

    private fun keyIn(conversationId: String) = runIn(conversationId)?.key

    override fun start(goal: String, conversationId: String) = TaskService.start(context, goal, conversationId)
    override fun resume() = TaskService.resume(context)
    override fun takeOver() = TaskService.takeOver(context)
    override fun handBack() = TaskService.handBack(context)
    override fun approve(key: Int) = TaskService.approve(context, key)
    override fun decline(key: Int) = TaskService.decline(context, key)
    override fun skip() = TaskService.skip(context)
    override fun cancel() = TaskService.cancel(context)
    override fun finishedMyself() = TaskService.finishedMyself(context)
    override fun answer(text: String) = TaskService.answer(context, text)
    override fun show(conversationId: String) { runIn(conversationId)?.show() }
    override fun resumeIn(conversationId: String) = TaskService.resume(context, keyIn(conversationId))
    override fun cancelIn(conversationId: String) = TaskService.cancel(context, keyIn(conversationId))
    override fun takeOverIn(conversationId: String) = TaskService.takeOver(context, runKey = keyIn(conversationId))
    override fun steer(conversationId: String, messageId: String, text: String) =
        TaskService.start(context, text, conversationId, messageId)
    override fun handBackIn(conversationId: String) = TaskService.handBack(context, runKey = keyIn(conversationId))
    override fun approveIn(conversationId: String, key: Int) = TaskService.approve(context, key, keyIn(conversationId))
    override fun declineIn(conversationId: String, key: Int) = TaskService.decline(context, key, keyIn(conversationId))
    override fun skipIn(conversationId: String) = TaskService.skip(context, runKey = keyIn(conversationId))
    override fun finishedMyselfIn(conversationId: String) =
        TaskService.finishedMyself(context, runKey = keyIn(conversationId))
    override fun answerIn(conversationId: String, text: String) = TaskService.answer(context, text, keyIn(conversationId))
}
