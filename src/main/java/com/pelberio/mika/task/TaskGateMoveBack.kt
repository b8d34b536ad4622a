/*
 * Moves the target app's task back to the agent, reporting false when nothing qualifies.
 */
package com.pelberio.mika.task

import kotlin.jvm.internal.Ref

// 目标应用有任务时，把任务移回代理。
internal class TaskGateMoveBack(private val phone: Ref.ObjectRef<TaskRun.PhoneSide?>) {
    suspend operator fun invoke(): Boolean {
        val target = phone.element?.screen?.target?.value ?: return false
        val originalId = target.taskId
        // A negative task id means no usable task.
        if (originalId < 0) return false
        return TaskRun.moveBackToAgent(phone, originalId)
    }
}
