package com.pelberio.mika.capsule

import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.ui.Exchange

/** What a run asks of the capsule. [active] runs go on; [needsYou] ones wait for the user. */
enum class CapsuleKind(val active: Boolean, val needsYou: Boolean) {
    HandedOver(true, false),
    NeedTakeover(true, true),
    NeedConfirm(true, true),
    NeedAnswer(true, true),
    /** A run waiting to be taken over behind another one. */
    NeedStep(true, true),
    Held(true, false),
    Running(true, false),
    Done(false, false),
    Failed(false, false),
    Cancelled(false, false),
    KeptPage(false, false),
    Idle(false, false),
}

/** One task run as the capsule sees it. */
data class CapsuleRun(
    val key: String,
    val conversationId: String,
    val state: TaskState,
    val takeoverStage: Takeover.Stage,
    val goal: String,
    val exchange: Exchange?,
    val runId: String?,
    val active: Boolean = state !is TaskState.Terminal,
    val steers: List<SteerNote> = emptyList(),
    /** The run works on the phone's own screen rather than out of sight. */
    val onScreen: Boolean = false,
) {
    /** Where the run's takeover stands. */
    val stage: Takeover.Stage get() = takeoverStage
}

/** A run with what the capsule makes of it: its [kind], its one [line], and the takeovers [ahead] and [behind] it. */
data class CardRun(val run: CapsuleRun, val kind: CapsuleKind, val line: String, val ahead: Int, val behind: Int)

/** What the capsule is given to decide from. */
data class CapsuleInputs(
    val runs: List<CapsuleRun>,
    val mode: CapsuleMode,
    val mikaInForeground: Boolean,
    val unlocked: Boolean,
    val overlayUsable: Boolean,
    val expanded: Boolean,
    val kept: KeptPage?,
)

/** The collapsed capsule: hidden, or shown as a ball or a [pill] with its text. */
sealed interface CapsuleView {
    data object Hidden : CapsuleView

    data class Shown(
        val kind: CapsuleKind,
        val text: String,
        val detail: String?,
        val count: Int,
        val needCount: Int,
        val pill: Boolean,
        val id: Int,
        val runKey: String?,
        /** Changes when the pill's text changes, so its width is measured again. */
        val widthEpoch: Int,
    ) : CapsuleView
}

/**
 * The capsule's rules: which runs it shows, in what order, and what the collapsed capsule says.
 * A finished run stays in view for [LINGER_MS] after the capsule first sees it finished.
 */
class CapsuleModel(@Suppress("UNUSED_PARAMETER") appLabel: (String) -> String = { it }) {
    private val endedAt = HashMap<String, Long>()
    private val forgotten = HashSet<String>()
    private var cards: List<CardRun> = emptyList()
    private var epoch = 0
    private var lastText: String? = null

    /** When the view changes next with no new input, or null. */
    var nextChangeAt: Long? = null
        private set

    fun update(inputs: CapsuleInputs, nowMs: Long): CapsuleView {
        inputs.runs.forEach { if (!it.active) endedAt.putIfAbsent(it.key, nowMs) }
        endedAt.keys.retainAll(inputs.runs.map { it.key }.toSet())
        val visible = inputs.runs.filter { it.conversationId !in forgotten && (it.active || nowMs - endedAt.getValue(it.key) < LINGER_MS) }
        cards = order(visible.map(::cardRunOf).let(::queued))
        nextChangeAt = visible.filter { !it.active }.minOfOrNull { endedAt.getValue(it.key) + LINGER_MS }
        // The capsule floats over other apps: not in Mika itself, not on the lock screen, not without an overlay.
        if (inputs.mode == CapsuleMode.Off || inputs.mikaInForeground || !inputs.unlocked || !inputs.overlayUsable) return CapsuleView.Hidden
        val head = cards.firstOrNull()
        return when {
            head != null -> shown(head.kind, head.line, head.run.goal, head.run.key)
            inputs.kept != null -> shown(CapsuleKind.KeptPage, CapsuleCards.status(CapsuleKind.KeptPage), null, null)
            inputs.mode == CapsuleMode.Always || inputs.expanded -> shown(CapsuleKind.Idle, CapsuleCopy.IDLE, null, null)
            else -> CapsuleView.Hidden
        }
    }

    /** The runs in view, the one to show first at the head. */
    fun cardRuns(): List<CardRun> = cards

    /** One run's card, judged on its own. */
    fun cardRunOf(run: CapsuleRun): CardRun {
        val kind = kindOf(run)
        return CardRun(run, kind, lineOf(run, kind), 0, 0)
    }

    /** Stops showing the runs of a deleted conversation. */
    fun forget(conversationId: String) {
        forgotten += conversationId
        cards = cards.filter { it.run.conversationId != conversationId }
    }

    private fun shown(kind: CapsuleKind, text: String, detail: String?, runKey: String?): CapsuleView.Shown {
        if (text != lastText) { lastText = text; epoch++ }
        val needs = cards.count { it.kind.needsYou }
        return CapsuleView.Shown(
            kind, text, detail, cards.size, needs,
            pill = kind.needsYou || kind == CapsuleKind.HandedOver || (!kind.active && kind != CapsuleKind.Idle && kind != CapsuleKind.KeptPage),
            id = runKey?.hashCode() ?: kind.ordinal, runKey = runKey, widthEpoch = epoch,
        )
    }

    /** Runs waiting to be taken over queue up: only the first may be taken over now. */
    private fun queued(runs: List<CardRun>): List<CardRun> {
        val waiting = runs.filter { it.kind == CapsuleKind.NeedTakeover }
        return runs.map { r ->
            val i = waiting.indexOf(r)
            if (i < 0) r else r.copy(kind = if (i == 0) CapsuleKind.NeedTakeover else CapsuleKind.NeedStep, ahead = i, behind = waiting.size - 1 - i)
        }
    }

    /** What needs the user first, then what still runs, then what ended, newest ending first. */
    private fun order(runs: List<CardRun>): List<CardRun> = runs.sortedWith(
        compareBy<CardRun>({ !it.kind.needsYou }, { !it.kind.active }, { -(endedAt[it.run.key] ?: 0L) }),
    )

    private fun kindOf(run: CapsuleRun): CapsuleKind = when (val s = run.state) {
        is TaskState.Succeeded -> CapsuleKind.Done
        is TaskState.Failed -> CapsuleKind.Failed
        TaskState.Cancelled -> CapsuleKind.Cancelled
        else -> when {
            run.takeoverStage == Takeover.Stage.HandedOver -> CapsuleKind.HandedOver
            s is TaskState.WaitingTakeover -> CapsuleKind.NeedTakeover
            s is TaskState.WaitingConfirmation -> CapsuleKind.NeedConfirm
            s is TaskState.WaitingInput -> CapsuleKind.NeedAnswer
            s is TaskState.Held -> CapsuleKind.Held
            else -> CapsuleKind.Running
        }
    }

    /** A working run says what it does now; any other says where it stands. */
    private fun lineOf(run: CapsuleRun, kind: CapsuleKind): String {
        val running = run.state as? TaskState.Running
        val now = running?.note?.takeIf { it.isNotBlank() } ?: run.exchange?.rows?.lastOrNull()?.title
        return if (kind == CapsuleKind.Running && !now.isNullOrBlank()) now else CapsuleCards.status(kind)
    }

    companion object {
        /** How long a finished run stays in the capsule. */
        const val LINGER_MS = 8_000L
    }
}
