/*
 * Appends a provider-switch hint to model-failure end states when an untested provider remains;
 * all other states pass through untouched.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.settings.Provider

/**
 * 对因模型失败（[FailKind.Model]）的终态，若还有未测试的 provider（[untested]），
 * 在失败原因后追加 hint 给出的切换提示；其余终态原样返回。
 */
object RetestHint {
    fun apply(end: TaskState, untested: Provider?, hint: (String) -> String): TaskState =
        if (end is TaskState.Failed && end.kind == FailKind.Model && untested != null)
            /**
             * The hint goes on its own line: for a reason of "timeout" and a provider named "B",
             * the result is "timeout\n" followed by hint("B").
             */
            end.copy(reason = end.reason + "\n" + hint(untested.name))
        else end
}
