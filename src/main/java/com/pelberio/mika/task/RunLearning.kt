/*
 * Post-run learning: it takes a RunAftermath and builds a RunNotes from the skill outcome updates,
 * memories extracted from what the user said, an optional new skill draft and app guide drafts.
 * The order is fixed. Events are loaded first. Then the used skills get their outcomes recorded
 * and tried guide drafts get a trial recorded. Memory extraction, skill drafting and app drafting
 * follow. Each risky call goes through guarded, which turns any exception except cancellation into
 * a fallback value, so one failed step never stops the rest. launchAfter awaits a notification and
 * then starts learning in a separate coroutine.
 */
package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.LearnGate
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.knowledge.AppKnowledgeDraftStore
import com.pelberio.mika.core.knowledge.AppKnowledgeDrafter
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.AppRunInput
import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.MemoryExtractor
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.skills.DraftInput
import com.pelberio.mika.core.skills.DraftResult
import com.pelberio.mika.core.skills.Eligibility
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.core.skills.SkillOutcomes
import com.pelberio.mika.core.skills.SkillResult
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.settings.MemorySwitches

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 运行结束后的“收尾与学习”：
 *
 * 1. **读入事件**：拿到运行过程中的全部事件；
 * 2. **记录技能结局**：对过程中用过的技能更新成败次数；
 * 3. **提炼记忆**：从用户说的话里抽记忆；
 * 4. **起草新技能**：仅成功且未重放已学技能时才起草；
 * 5. **整理 App 教程**：把本轮碰过的 App 整理成新教程或改进版，丢进待审核。
 *
 * 任何一步出问题都静默跳过，绝不影响本次已经做成的事。
 */
class RunLearning(
    private val switches: MemorySwitches,
    private val store: MemoryStore?,
    private val skills: PersonalSkills,
    private val catalog: GuideCatalog,
    private val extractor: MemoryExtractor?,
    private val drafter: SkillDrafter?,
    private val ids: () -> String,
    private val autoApprove: Boolean = false,
    /** 每个耗时步骤前先调用，给前台任务让路。 */
    private val yieldToForeground: suspend () -> Unit = {},
    /** 整理 App 教程的沉淀器；缺=关闭。 */
    private val appDrafter: AppKnowledgeDrafter? = null,
    /** 待审门；缺=关闭。 */
    private val appDrafts: AppKnowledgeDraftStore? = null,
) {
    // Notes collect in a fixed order: skill outcome notes, then the new skill note, then app guide
    // notes. If loading events fails, the list is empty, so every later step sees no skill uses,
    // no observations and no replays.
    suspend fun learn(a: RunAftermath): RunNotes {
        yieldToForeground()
        val events = guarded(emptyList()) { a.events() }
        val used = events.filterIsInstance<RunEvent.SkillUsed>()

        val notes = recordOutcomes(used, a.end, a.outcome).toMutableList()

        // 本轮试用过的 App 教程草稿，按本轮结局同轮记一次试用。
        val trial = SkillOutcomes.resultOf(a.end, a.outcome)?.takeIf { it != SkillResult.unreviewed }
        // The draft name is carried in the detail of State events named knowledge_trial_used.
        // distinct makes a draft tried several times in one run count only once.
        val trialUsed = events.filterIsInstance<RunEvent.State>().filter { it.name == "knowledge_trial_used" }.map { it.detail }.distinct()
        // trial is null when resultOf gives null or unreviewed, and then no trial is recorded at
        // all.
        if (trial != null) {
            // Only a verified result counts as a success. Every other non-null result is recorded
            // as a failure.
            for (name in trialUsed) guarded(null) { appDrafts?.recordTrial(name, trial == SkillResult.verified) }
        }

        val saved = a.saved.toMutableList()
        // Local copies of the nullable properties let the null checks below smart-cast them.
        val store = store
        val extractor = extractor
        // Both memory extraction and skill drafting need a run that came from the UI and ended in
        // Succeeded.
        val uiDone = a.origin == RunOrigin.Ui && a.end is TaskState.Succeeded
        // 出现过 Site/Page 观察的运行不提炼记忆，操作知识留给技能/App 教程。
        val demonstrated = events.filterIsInstance<RunEvent.Observed>().any { it.place?.kind in setOf(PlaceKind.Site, PlaceKind.Page) }
        // Every condition must hold. If runId is null, or memories are switched off, or there are
        // no utterances, then saved stays as a.saved.
        if (uiDone && !demonstrated && a.runId != null && store != null && extractor != null &&
            switches.autoRemember && a.utterances.isNotEmpty()
        ) {
            // The clock is read once, so every memory source created by this extraction shares the
            // same timestamp.
            val now = store.clock()
            saved += guarded(emptyList()) {
                yieldToForeground()
                extractor.extract(a.utterances, MemoryExtractor.related(a.utterances, store.items.value), store) { span ->
                    MemorySource("user_said", span, a.conversationId, now, a.origin.name)
                }
            }
        }

        // LearnGate.done adds an outcome check on top of uiDone before a skill can be drafted.
        if (uiDone && LearnGate.done(a.end, a.outcome)) {
            // The names are distinct and kept in order of first use. draft treats the first one as
            // the verified skill.
            val markers = used.map { it.name }.distinct()
            draft(a, events, markers)?.let { notes += it }
        }
        // 只攒 UI 来源的运行。
        if (a.origin == RunOrigin.Ui) notes += draftApps(a, events)

        // A null runId is stored as an empty string.
        return RunNotes(a.conversationId, a.runId ?: "", MemoryExtractor.notes(saved), a.usedMemory, notes)
    }

    // Returns nothing when resultOf gives null. Grouping by name means each skill is updated once,
    // however many times it was used.
    private suspend fun recordOutcomes(used: List<RunEvent.SkillUsed>, end: TaskState, outcome: RunOutcome): List<SkillNote> {
        val result = SkillOutcomes.resultOf(end, outcome) ?: return emptyList()
        return used.groupBy { it.name }.mapNotNull { (name, uses) ->
            // 只给启用中或试用中的技能记结局。
            val next = guarded(null) {
                skills.update(name) { skill ->
                    if (skill.status != SkillStatus.active && skill.status != SkillStatus.trial) null
                    else SkillOutcomes.record(skill, result, true)
                }
            }
            // A null status means no update came back, or the update failed. In either case no
            // note is made.
            when (next?.status) {
                null -> null
                // A skill whose recorded outcome leaves it suspended gets a suspension note.
                SkillStatus.suspended -> SkillNote(tr(R.string.skill_suspended), null, name)
                SkillStatus.active ->
                    if (uses.isNotEmpty() && result == SkillResult.verified) SkillNote(tr(R.string.skill_verified, name)) else null
                else -> null
            }
        }
    }

    /**
     * 起草新技能：本轮是“老技能重放”就不再沉淀，只有没命中、是新的打法，才起草。
     */
    private suspend fun draft(a: RunAftermath, events: List<RunEvent>, used: List<String>): SkillNote? {
        val d = drafter ?: return null
        val runId = a.runId ?: return null
        if (!switches.learnSkills) return null
        // A matched replay means a learned skill was rerun, so there is nothing new to draft.
        if (events.any { it is RunEvent.Replay && it.matched }) return null
        val first = used.firstOrNull()
        // A skill name is only passed on when the run's result is verified. Otherwise it is null.
        val verifiedSkill = if (SkillOutcomes.resultOf(a.end, a.outcome) != SkillResult.verified) null else first
        val done = a.end as? TaskState.Succeeded
        // A non-null result from Eligibility.check means the run is not eligible, so nothing is
        // drafted.
        if (Eligibility.check(events, verifiedSkill, a.tools, LearnGate.done(a.end, a.outcome)) != null) return null

        val r = guarded(null) {
            yieldToForeground()
            val input = DraftInput(
                runId, a.goal, done?.answer ?: "", done?.sources ?: emptyList(),
                events, a.toolNames, a.tools,
            )
            d.draft(input, skills, catalog)
        }
        val draft = r as? DraftResult.Draft ?: return null
        // Reusing replacesPending overwrites that pending draft. Without it, a fresh id is taken
        // from ids.
        val id = draft.replacesPending ?: ids()
        guarded(Unit) { skills.putPending(id, draft.skill) }
        // Without auto-approve, the note shows the front-matter description, or the skill name if
        // there is none. With auto-approve the draft is approved at once and no note is returned.
        if (!autoApprove) {
            val description = FrontMatter.parse(draft.skill.markdown).first["description"] as? String
            return SkillNote(tr(R.string.skill_learned, description ?: draft.skill.name), id)
        }
        guarded(null) { skills.approve(id) }
        return null
    }

    private suspend fun draftApps(a: RunAftermath, events: List<RunEvent>): List<SkillNote> {
        // Any missing drafter, draft store, knowledge or runId, or learnSkills being off, yields
        // no app notes.
        val drafter = appDrafter ?: return emptyList()
        val drafts = appDrafts ?: return emptyList()
        val knowledge = a.knowledge ?: return emptyList()
        val runId = a.runId ?: return emptyList()
        if (!switches.learnSkills) return emptyList()
        val run = AppRunInput(runId, a.goal, a.end, a.outcome, events, a.tools)
        return AppKnowledgeDrafter.touched(events, a.tools, knowledge).mapNotNull { app ->
            // 已有待审草稿的 App 不再攒；查不了时按“已有”处理。
            val pending = guarded(true) {
                drafts.all().any { it.appName == app.name && it.stage == AppKnowledgeStage.Draft }
            }
            if (pending) return@mapNotNull null
            val current = guarded(null) { drafts.inUse(app.name) }
            val draft = guarded(null) {
                yieldToForeground()
                // The timestamp is the last event's atMs, or 0 when the run has no events.
                drafter.draft(run, app, knowledge.builtIn(app.name), current, ids(), events.lastOrNull()?.atMs ?: 0L)
            } ?: return@mapNotNull null
            // A note is made only when putPending returns true. A thrown error counts as false.
            if (guarded(false) { drafts.putPending(draft) }) {
                SkillNote(tr(if (draft.revises != null) R.string.skill_app_revised else R.string.skill_app_draft, app.display))
            } else {
                null
            }
        }
    }

    /** 执行 [block]，出错（取消除外）就返回 [fallback]。 */
    private suspend fun <T> guarded(fallback: T, block: suspend () -> T): T =
        try {
            // CancellationException is rethrown so coroutine cancellation still stops the caller.
            // Only Exception is caught, so Errors still propagate.
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fallback
        }

    companion object {
        /** 先执行 [notify]，再在 [scope] 里启动 [learn]。 */
        suspend fun launchAfter(scope: CoroutineScope, notify: suspend () -> Unit, learn: suspend () -> Unit): Job {
            // notify is awaited before the launch, so it finishes before learning starts. The
            // returned Job lets the caller join or cancel the learning.
            notify()
            return scope.launch { learn() }
        }
    }
}
