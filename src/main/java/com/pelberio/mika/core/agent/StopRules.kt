/*
 * Decides when the agent loop stops and builds the TaskState.Failed it stops with, or returns null
 * to keep looping. Each failure carries a FailKind so callers can tell give-ups, step limits,
 * model errors and guard stops apart.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.tool.Outcome

/** 怎么停,全在这里:步数上限、护栏动作、反复尝试放弃。 */
object StopRules {

    /**
     * 动作执行后的终止判定。null 表示继续循环。
     */
    fun afterAction(outcome: Outcome, stop: GuardVerdict?): TaskState? = when {
        // A failed action outranks a guard verdict: when both are present, the result is GaveUp
        // with the action's message, not a Guard stop.
        outcome is Outcome.Failure -> TaskState.Failed(outcome.message, FailKind.GaveUp)
        stop != null -> guard(stop)
        else -> null
    }

    /**
     * 最后一轮超出上限执行完动作后的终止判定。
     */
    fun afterFinalTurn(outcome: Outcome, maxSteps: Int): TaskState = when (outcome) {
        is Outcome.Failure -> TaskState.Failed(outcome.message, FailKind.GaveUp)
        else -> stepLimit(maxSteps)
    }

    fun stepLimit(maxSteps: Int): TaskState.Failed =
        TaskState.Failed("已达到 $maxSteps 步上限,任务没有完成。", FailKind.StepLimit)

    fun noAnswer(): TaskState.Failed =
        TaskState.Failed("模型停止了操作,没有给出回答。", FailKind.Model)

    /** 工具调用被当成纯文本返回,执行不了。 */
    fun toolCallAsText(): TaskState.Failed = TaskState.Failed(
        "模型的工具调用没有被服务端识别,原样作为文字返回了,没能执行。",
        FailKind.Model,
    )

    /**
     * A ModelError gets its sentence from userReason. Any other throwable falls back to its
     * message, or to its class simple name when the message is null.
     */
    fun modelFailed(e: Throwable): TaskState.Failed = TaskState.Failed(
        if (e is ModelError) userReason(e) else "模型调用异常:${e.message ?: e::class.simpleName}",
        FailKind.Model,
    )

    fun guard(v: GuardVerdict): TaskState.Failed {
        val body = when (v.code) {
            "repeating_action"  -> "同一个操作反复执行仍没有效果"
            "too_many_failures" -> "操作连续失败"
            "sandbox_loop"      -> "同一条命令原样重复仍然失败"
            "no_progress"       -> "操作多次后画面一直没有变化"
            "read_loop"         -> "页面没有变化,反复读也读不出要找的内容"
            else                -> "触发了操作保护"
        }
        // The guard code is echoed verbatim, so an unrecognised code still shows which rule fired
        // next to the generic text.
        return TaskState.Failed("已安全停止(${v.code}):$body。", FailKind.Guard)
    }
}
