/*
 * The companion turns agent task states and stored conversation turns into Exchange cards for the
 * chat screen. reduce runs state first to set the status, coaching and notes, then rebuilds the
 * step rows and per-step actions from the updated exchange's activities. That way the newest row
 * always reflects the status just set. fromTurn builds non-live cards for past turns, and small
 * helpers format targets and attachment sizes. The instance holds flows of activities, steer notes
 * and the kept page, and Parked bundles an exchange with two view flags.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.confirm.ConfirmationCopy
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.Conversation
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.TaskGate
import kotlinx.coroutines.flow.StateFlow
import java.util.Locale

class ChatViewModel {
    private var pipClosed: Boolean
    private var screenSeen: Boolean
    private val appLabel: (String) -> String
    private val activities: StateFlow<List<RunEvent.Activity>>
    private val steers: StateFlow<List<SteerNote>>
    val keptPage: StateFlow<KeptPage?>
    private val held: List<SteerNote>

    companion object {
        // True for every state except Idle, Succeeded, Failed and Cancelled, so running, held and
        // waiting states all count as active.
        private fun TaskState.active(): Boolean =
            this != TaskState.Idle &&
                this !is TaskState.Succeeded &&
                this !is TaskState.Failed &&
                this != TaskState.Cancelled

        // Only Done, Failed and Cancelled end an exchange; queued, paused and waiting statuses
        // still count as active.
        private fun ExchangeStatus.active(): Boolean =
            this !is ExchangeStatus.Done &&
                this !is ExchangeStatus.Failed &&
                this !is ExchangeStatus.Cancelled

        /** Waiting on the user (takeover, input, a pause, an approval): it cannot finish alone. */
        private fun ExchangeStatus.needsUser(): Boolean =
            this is ExchangeStatus.NeedsTakeover ||
                this is ExchangeStatus.NeedsInput ||
                this is ExchangeStatus.Paused ||
                this is ExchangeStatus.NeedsConfirmation

        /**
         * Turns one [TaskState] into the exchange's status, progress note, step rows and
         * per-step actions, as a pure function.
         */
        internal fun reduce(
            ex: Exchange,
            s: TaskState,
            appLabel: (String) -> String = { it },
            toolLabel: (String) -> String = { it },
        ): Exchange {
            // Rows are built from e, not ex, so the last row's state follows the new status rather
            // than the previous one.
            val e = state(ex, s, appLabel)
            return e.copy(stepRows = ChatViewModel.rows(e, toolLabel, appLabel),
                actionHistory = ChatViewModel.actionsOf(e.activities, appLabel, toolLabel))
        }

        /** Per-step actions, grouped from the activities by step. */
        private fun actionsOf(
            activities: List<RunEvent.Activity>,
            appLabel: (String) -> String,
            toolLabel: (String) -> String,
        ): Map<Int, List<StepAction>> = activities
            .groupBy { it.step }
            .mapValues { (_, acts) ->
                acts.map { a ->
                    StepAction(
                        toolLabel(a.label),
                        a.target?.let { ChatViewModel.where(it, appLabel) },
                        a.effect,
                        a.failed,
                    )
                }
            }

        /** The [TaskState] → [Exchange] mapping (the status/note half of [reduce]). */
        private fun state(
            ex: Exchange,
            s: TaskState,
            appLabel: (String) -> String,
        ): Exchange = when (s) {
            // Idle carries no information, so it leaves the exchange as it is.
            TaskState.Idle -> ex
            is TaskState.Running -> {
                // StatusCopy formats the progress only when the running state carries one.
                val stat = s.progress?.let { StatusCopy.progress(it) }
                // Narration is preferred over reason, and a blank text counts as no note.
                val note = (s.narration ?: s.reason)?.takeIf { it.isNotBlank() }
                // Nothing to show yet: no progress, no tool and no narration.
                val paused = stat == null && s.tool == null && note == null
                val card = ExchangeStatus.Working
                val preview = s.preview
                var notes = note ?: ""
                // Precedence for the visible note: empty when paused, otherwise progress text,
                // otherwise narration. For example, with progress present and narration "Opening
                // settings", the progress text is shown while the narration is still stored under
                // its step.
                if (paused) notes = ""
                else if (stat != null) notes = stat
                // Notes are kept per step only for step numbers above zero. A later note for the
                // same step replaces the earlier one because map plus overwrites the key.
                val map = if (s.step > 0 && note != null) ex.notes + (s.step to note) else ex.notes
                // coaching takes the preview even when it is null, which clears any earlier
                // preview.
                ex.copy(status = card, paused = paused, coaching = preview, notes = map, progressNote = notes)
            }
            is TaskState.Held -> ex.copy(
                status = if (s.reason == TaskGate.LOCKED) ExchangeStatus.WaitingUnlock
                         else if (s.reason.queued) ExchangeStatus.Queued(s.reason.why)
                         else ExchangeStatus.Paused(s.reason.why, s.reason.resumable),
                paused = false,
                coaching = null,
            )
            is TaskState.WaitingTakeover -> ex.copy(
                status = ExchangeStatus.NeedsTakeover(s.reason, s.message, s.item, s.amount, s.address),
                paused = false,
                coaching = null,
            )
            is TaskState.WaitingInput -> ex.copy(
                status = ExchangeStatus.NeedsInput(s.prompt, s.options),
                paused = false,
                coaching = null,
            )
            is TaskState.WaitingConfirmation -> ex.copy(
                status = ExchangeStatus.NeedsConfirmation(
                    title = ConfirmationCopy.title(s.request),
                    detail = ConfirmationCopy.detail(s.request, appLabel(s.request.app)),
                    requestKey = ConfirmationNotifier.requestKey(s),
                ),
                paused = false,
                coaching = null,
            )
            is TaskState.Succeeded -> ex.copy(
                status = ExchangeStatus.Done(
                    s.answer.trim(), null, checked = s.verified, note = s.note, unconfirmed = s.unconfirmed,
                    declined = s.reviewed,
                ),
                paused = false,
                coaching = null,
                progressNote = "",
            )
            is TaskState.Failed -> ex.copy(
                status = ExchangeStatus.Failed(s.reason),
                paused = false,
                coaching = null,
                progressNote = "",
            )
            // Like Succeeded and Failed, cancellation clears coaching and the progress note but
            // leaves activities and notes, so step rows can still be rebuilt.
            TaskState.Cancelled -> ex.copy(
                status = ExchangeStatus.Cancelled(),
                paused = false,
                coaching = null,
                progressNote = "",
            )
        }

        /** The live step readout: one row per recorded tool call, the newest marked with
         *  the run's state. */
        internal fun rows(
            ex: Exchange,
            toolLabel: (String) -> String,
            appLabel: (String) -> String,
        ): List<StepRow> {
            val out = mutableListOf<StepRow>()
            // Holds the steps that already have a non-observe row, so each step's note is attached
            // once.
            val seen = mutableSetOf<Int>()
            for (e in ex.activities) {
                val place = e.target?.let { ChatViewModel.where(it, appLabel) }
                // Observations without a place are dropped unless they failed, in which case the
                // tool label is the title. With a place, the page title is added when one is
                // present.
                if (e.kind == "observe") {
                    if (place == null && !e.failed) continue
                    val t = if (place == null) toolLabel(e.label) else
                        e.title?.takeIf { it.isNotBlank() }?.let { tr(R.string.step_viewed_part, place, it) }
                            ?: tr(R.string.step_viewed, place)
                    val sub = if (e.failed) tr(R.string.step_failed) else ""
                    val last = out.lastOrNull()
                    // A repeated observation of the same place adds no new row.
                    if (last?.title == t && last.subtitle == sub) continue
                    out += StepRow(e.step, t, sub, StepState.Ok)
                    continue
                }
                // A step's note goes on its first row only.
                val note = if (seen.add(e.step)) ex.notes[e.step] ?: "" else ""
                // The title reads "label · place", and the place part is omitted when the target
                // is blank or missing.
                val title = listOfNotNull(toolLabel(e.label), place).joinToString(" · ")
                val sub = if (e.failed) tr(R.string.step_failed) else ""
                out += StepRow(e.step, title, sub, StepState.Ok, note)
            }
            // Returning early keeps last() and lastIndex below from running on an empty list.
            if (out.isEmpty()) return out
            // Only the newest row takes the run's state; earlier rows stay Ok.
            val term = when (ex.status) {
                // Working maps to Run, Done to Ok, Failed and Cancelled to Dim, and every other
                // status (queued, paused, waiting on the user) to Wait.
                ExchangeStatus.Working -> StepState.Run
                is ExchangeStatus.Done -> StepState.Ok
                is ExchangeStatus.Failed, is ExchangeStatus.Cancelled -> StepState.Dim
                else -> StepState.Wait
            }
            out[out.lastIndex] = out.last().copy(state = term)
            return out
        }

        /** A tool target as the user reads it: a site without its prefix, a package as its
         *  app name, other text as given. */
        private fun where(target: String, appLabel: (String) -> String): String? = when {
            // A blank target yields null so callers leave the place out entirely.
            target.isBlank() -> null
            // The fixed site prefix is checked before the package pattern, so a prefixed site is
            // never read as a package. For example, "网站 news" becomes "news".
            target.startsWith("网站 ") -> target.removePrefix("网站 ")
            // Text matching the package pattern is shown under its app label.
            PACKAGE_NAME_RE.matches(target) -> appLabel(target)
            else -> target
        }

        /** A past turn as a card: a finished task, an unverified one that keeps its answer,
         *  a stopped one, or a failure with the outcome as its reason. */
        private fun fromTurn(t: Turn): Exchange = Exchange(
            userText = t.userText,
            stepRows = emptyList(),
            status = when (t.status) {
                "succeeded" -> {
                    // The outcome is split by answerParts into answer text and sources. Any status
                    // string other than the three named here becomes Failed with the outcome as
                    // its reason.
                    val (text, sources) = answerParts(t.outcome)
                    ExchangeStatus.Done(text, sources)
                }
                "cancelled" -> ExchangeStatus.Cancelled(Conversation.stopSummary(t))
                // Something was done, and the run could not confirm it: keep its answer.
                "unverified" -> {
                    val (text, sources) = answerParts(t.outcome)
                    // checked = false keeps the answer visible while marking it as not confirmed,
                    // together with the turn's note and unconfirmed items.
                    ExchangeStatus.Done(text, sources, checked = false,
                        note = t.note, unconfirmed = t.unconfirmed)
                }
                else -> ExchangeStatus.Failed(t.outcome)
            },
            live = false,
            runId = t.runId,
            memories = t.memoryNotes,
            citedMemories = t.usedMemory,
            lessons = t.skillNotes,
            steerNotes = t.steers.mapIndexed { i, msg ->
                SteerNote("turn-$i", msg, SteerState.Joined,
                    interrupted = t.interruptedReplies.getOrNull(i)?.takeIf { it.isNotEmpty() },
                    before = t.finishedReplies.getOrNull(i)?.takeIf { it.isNotEmpty() })
            },
            page = t.keptPage,
            pageClosed = t.keptPageClosed,
        )

        // Each file size is converted to a readable label before AttachmentLines composes the
        // text.
        internal fun withAttachments(text: String, files: List<Pair<String, Long>>): String =
            AttachmentLines.compose(text, files.map { (name, size) -> name to ChatViewModel.sizeLabel(size) })

        // Units step by 1024. 1023 gives "1023 B", and 1048576 gives "1.0 MB" because 1.048576E6
        // equals 1024 × 1024. Locale.ROOT keeps the decimal point a dot whatever the device
        // locale.
        fun sizeLabel(bytes: Long): String = when {
            bytes < 1024L -> "$bytes B"
            // Adding 512 rounds to the nearest kilobyte with halves going up. 1536 gives (1536 +
            // 512) / 1024 = 2 KB, and 1048575 gives "1024 KB" because it stays under the MB
            // threshold.
            bytes < 1048576L -> "${(bytes + 512) / 1024} KB"
            else -> String.format(Locale.ROOT, "%.1f MB", bytes / 1.048576E6)
        }
    }

    /**
     * Bundles an exchange with the screenSeen and pipClosed flags that belong with it; pipClosed
     * defaults to false when not given.
     */
    private class Parked(
        val exchange: Exchange,
        val screenSeen: Boolean,
        val pipClosed: Boolean = false,
    )
}
