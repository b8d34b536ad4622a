package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.core.verify.AnswerSource
import com.pelberio.mika.task.SteerNote

/** One request of a conversation on screen: what was asked and how its run went. */
data class Exchange(
    val goal: String,
    val activities: List<RunEvent.Activity> = emptyList(),
    val status: ExchangeStatus = ExchangeStatus.Working,
    val streaming: Boolean = false,
    val sharedFiles: List<SharedFile> = emptyList(),
    /** Wall-clock start, 0 when unknown. */
    val startedAt: Long = 0,
    val runId: String? = null,
    val steers: List<SteerNote> = emptyList(),
    val rows: List<StepRow> = emptyList(),
    val actions: Map<Int, List<StepAction>> = emptyMap(),
    val memoryNotes: List<MemoryNote> = emptyList(),
    val usedMemory: List<String> = emptyList(),
    val skillNotes: List<SkillNote> = emptyList(),
    /** Running with nothing to show yet. */
    val paused: Boolean = false,
    /** What the run is about to do. */
    val coaching: String? = null,
    /** Narration per step. */
    val notes: Map<Int, String> = emptyMap(),
    val progressNote: String = "",
    val elapsed: Long? = null,
    /** Why the start is held back, shown on the card. */
    val error: String? = null,
    val keptPage: String? = null,
    val keptPageClosed: String? = null,
)

/** Where an exchange's run stands, as the chat shows it. */
sealed class ExchangeStatus {
    data object Working : ExchangeStatus()

    data class Done(
        val text: String,
        val sources: List<AnswerSource>? = null,
        val checked: Boolean = true,
        val note: String? = null,
        val unconfirmed: List<String> = emptyList(),
        val declined: Boolean = false,
    ) : ExchangeStatus()

    data class Failed(val reason: String) : ExchangeStatus()

    data class Cancelled(val summary: String? = null, val summarizing: Boolean = false) : ExchangeStatus()

    data class NeedsTakeover(
        val reason: String,
        val message: String,
        val item: String? = null,
        val amount: String? = null,
        val address: String? = null,
    ) : ExchangeStatus()

    data class NeedsInput(val prompt: String, val options: List<String>? = null) : ExchangeStatus()

    data class NeedsConfirmation(val title: String, val detail: String, val requestKey: Int) : ExchangeStatus()

    data class Paused(val why: String, val resumable: Boolean) : ExchangeStatus()

    data class Queued(val why: String) : ExchangeStatus()

    data object WaitingUnlock : ExchangeStatus()
}

/** One line of the live step readout. */
data class StepRow(val step: Int, val title: String, val subtitle: String, val state: StepState, val note: String = "")

enum class StepState { Ok, Run, Dim, Wait }

/** One action of a step: its label, the place it aimed at, its effect, and whether it failed. */
data class StepAction(val label: String, val target: String?, val effect: String?, val failed: Boolean)
