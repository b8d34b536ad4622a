/*
 * Keeps a bounded history of per-skill results and moves skill status from it. resultOf maps a
 * task's end state and run outcome to a SkillResult, or null when nothing should be recorded;
 * record then appends that result and applies the transition. A trial skill is decided by its
 * first conclusive result, an active one by the window rule in shouldSuspend, and any other status
 * only gains history.
 */
package com.pelberio.mika.core.skills

import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.LearnGate
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState

/**
 * skill 的结果记录与状态迁移。
 *  - trial:首跑验过即转 active,失败或核查未通过即转 suspended。
 *  - active:最近结果不佳时转 suspended。
 */
object SkillOutcomes {
    /** 成效窗口:看最近几次,其中几次不佳即暂停。 */
    private const val WINDOW = 3
    /**
     * With WINDOW 3, two non-verified results among the last three reviewed ones suspend an active
     * skill.
     */
    private const val BAD_IN_WINDOW = 2

    /** 保留的历史结果条数。 */
    const val KEEP = 5

    /** 记下一次结果并据此更新状态。 */
    fun record(s: PersonalSkill, r: SkillResult, followed: Boolean): PersonalSkill {
        // History holds enum names, oldest dropped past KEEP; unreviewed entries take space, so
        // the window may see fewer than three reviewed results.
        val outcomes = (s.outcomes + r.name).takeLast(KEEP)
        if (s.status == SkillStatus.trial) {
            val next = when (r) {
                SkillResult.verified -> SkillStatus.active
                SkillResult.failed,
                SkillResult.verifier_rejected -> SkillStatus.suspended
                else -> s.status                                 // 判不了 → 仍在试用
            }
            return s.copy(status = next, outcomes = outcomes)
        }
        // lastFollowedRejected is true only when the skill was followed and this result is
        // verifier_rejected, which suspends regardless of the window.
        val status = if (s.status == SkillStatus.active &&
            shouldSuspend(outcomes, lastFollowedRejected = followed && r == SkillResult.verifier_rejected)
        ) SkillStatus.suspended else s.status
        return s.copy(status = status, outcomes = outcomes)
    }

    /** 最后一次按技能执行却被核查驳回,或窗口内不佳次数达到阈值(忽略 unreviewed)时暂停。 */
    fun shouldSuspend(all: List<String>, lastFollowedRejected: Boolean): Boolean {
        // Example: ["verified","failed","unreviewed","unverified"] filters to verified, failed,
        // unverified; two are not verified, so it suspends, and unverified counts as bad.
        val recent = all.filter { it != SkillResult.unreviewed.name }.takeLast(WINDOW)
        return lastFollowedRejected || recent.count { it != SkillResult.verified.name } >= BAD_IN_WINDOW
    }

    /** 由任务终态与运行结果判定本次 skill 结果;其他终态不记。 */
    fun resultOf(end: TaskState, outcome: RunOutcome): SkillResult? = when (end) {
        is TaskState.Succeeded -> when {
            // Order decides ties: Partial or NotPossible beats unconfirmed items, which beat
            // Unknown, so Unknown with unconfirmed items yields verifier_rejected.
            outcome == RunOutcome.Partial || outcome == RunOutcome.NotPossible -> SkillResult.failed
            end.unconfirmed.isNotEmpty() -> SkillResult.verifier_rejected
            outcome == RunOutcome.Unknown -> SkillResult.unreviewed
            LearnGate.done(end, outcome) -> SkillResult.verified
            else -> SkillResult.unverified
        }
        is TaskState.Failed -> when {
            // The mark in the reason wins over kind; failure kinds other than GaveUp and StepLimit
            // are unreviewed.
            end.reason.contains(VERIFIER_REJECTED_MARK) -> SkillResult.verifier_rejected
            end.kind == FailKind.GaveUp || end.kind == FailKind.StepLimit -> SkillResult.failed
            else -> SkillResult.unreviewed
        }
        else -> null
    }

    /** 失败原因中含此标记即视为核查未通过。 */
    const val VERIFIER_REJECTED_MARK = "核查未通过"
}
