package com.pelberio.mika.core.record

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.replay.Selector
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One line of a run's events.jsonl; the "type" key names the kind, every event has [atMs]. */
@Serializable
sealed class RunEvent {
    abstract val atMs: Long

    /** A model answer: the visible text, the first tool it called and the tokens it cost. */
    @Serializable @SerialName("model_reply")
    data class ModelReply(
        override val atMs: Long,
        val step: Int,
        val text: String = "",
        val tool: String? = null,
        val toolArgs: String? = null,
        val inputTokens: Int? = null,
        val outputTokens: Int? = null,
        val cachedTokens: Int? = null,
        val latencyMs: Long? = null,
        val model: String? = null,
        val role: String? = null,
        /** The reply's tool call was carried out. */
        val acted: Boolean = false,
    ) : RunEvent()

    /** A named state change of the run (model_retry, tools_opened, apps_after_task, ...). */
    @Serializable @SerialName("state")
    data class State(override val atMs: Long, val name: String, val detail: String = "") : RunEvent()

    @Serializable @SerialName("compressed")
    data class Compressed(override val atMs: Long, val foldedSteps: Int) : RunEvent()

    /** The answer's claims checked against what the run saw. */
    @Serializable @SerialName("answer_check")
    data class AnswerCheck(
        override val atMs: Long,
        val step: Int,
        val claims: Int,
        val gaps: List<String>,
        val worth: Boolean,
    ) : RunEvent()

    @Serializable @SerialName("verifier")
    data class Verifier(override val atMs: Long, val verdict: String, val detail: String, val step: Int) : RunEvent()

    /** One do_steps call: how many of its steps completed and why it stopped. */
    @Serializable @SerialName("batch")
    data class Batch(
        override val atMs: Long,
        val completed: Int,
        val total: Int,
        val stopped: Boolean,
        val reason: String? = null,
    ) : RunEvent()

    /** One step of a route replay, matched or not. */
    @Serializable @SerialName("replay")
    data class Replay(
        override val atMs: Long,
        val routeId: String,
        val step: Int,
        val total: Int,
        val matched: Boolean,
        val text: String,
    ) : RunEvent()

    /** A tool call's result; [source] is "model" for calls the model made. */
    @Serializable @SerialName("tool_result")
    data class ToolResult(
        val step: Int,
        val source: String,
        val callId: String?,
        val tool: String,
        override val atMs: Long,
        val durationMs: Long,
        val resultJson: String,
    ) : RunEvent()

    /** A run's model calls in all: how many, how many reported no usage, and their tokens. */
    @Serializable @SerialName("model_calls")
    data class ModelCalls(
        override val atMs: Long,
        val calls: Int,
        val unreported: Int,
        val inputTokens: Long,
        val cachedTokens: Long,
        val outputTokens: Long,
    ) : RunEvent()

    @Serializable @SerialName("task_ended")
    data class TaskEnded(override val atMs: Long, val outcome: String, val kind: String? = null) : RunEvent()

    /** A user-facing line about what a step did, shown under the exchange. */
    @Serializable @SerialName("activity")
    data class Activity(
        override val atMs: Long,
        val step: Int,
        val kind: String,
        val label: String,
        val title: String? = null,
        val target: String? = null,
        val effect: String? = null,
        val failed: Boolean = false,
        /** The tool that acted, and the conversation of the run, which the run adds as it shows the line. */
        val id: String = "",
        val conversationId: String? = null,
    ) : RunEvent()

    @Serializable @SerialName("skill_used")
    data class SkillUsed(override val atMs: Long, val name: String) : RunEvent()

    /** An observation the run made, as evidence read back by history_read and learning. */
    @Serializable @SerialName("observed")
    data class Observed(
        override val atMs: Long,
        val step: Int,
        val kind: ObsKind,
        val text: String,
        val untrusted: Boolean = false,
        val place: Place? = null,
        val title: String? = null,
    ) : RunEvent() {
        fun observation() = Observation(
            kind, text, place = place, trust = if (untrusted) Trust.Untrusted else Trust.Trusted, title = title,
        )
    }

    @Serializable @SerialName("outcome_judged")
    data class OutcomeJudged(override val atMs: Long, val outcome: String) : RunEvent()

    /** A saved screen (screens/NNNN.jpg) and where it was taken. */
    @Serializable @SerialName("media")
    data class Media(override val atMs: Long, val id: Int, val step: Int, val place: String? = null) : RunEvent()

    /** The element an action aimed at, with the screen anchors before and after it (route recording). */
    @Serializable @SerialName("action_target")
    data class ActionTarget(
        override val atMs: Long,
        val step: Int,
        val tool: String,
        val args: String,
        val target: Selector?,
        val before: Anchors,
        val after: Anchors,
        val wrote: Boolean,
        val callId: String? = null,
        val protected: Boolean = false,
        val source: String? = null,
        val unobserved: Boolean = false,
    ) : RunEvent()

    companion object {
        private const val CLIP = 2_000

        val json = Json { classDiscriminator = "type"; ignoreUnknownKeys = true; explicitNulls = false }

        fun encode(e: RunEvent): String = json.encodeToString(serializer(), e)

        fun decode(line: String): RunEvent = json.decodeFromString(serializer(), line)

        /** Keeps a recorded text to 2000 characters, marking the cut with an ellipsis. */
        fun clip(s: String): String = if (s.length <= CLIP) s else s.take(CLIP - 1) + "…"

        /** A place as the UI names targets: an app by its package, a site or page as "网站 host". */
        fun placeLabel(place: Place?): String? = place?.let {
            if (it.kind == PlaceKind.App) it.name else "网站 ${it.name}"
        }
    }
}
