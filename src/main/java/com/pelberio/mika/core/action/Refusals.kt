package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The result of a call the executor did not run. */
object Refusals {
    private val ADVICE = mapOf(
        "guard_stopped" to "The action guard stopped further actions. Answer with what you have, or call end_not_done.",
        "guard_warning" to "Not run: the action guard warned about it. Read the screen and try another way.",
        "confirmation_required" to "This cannot be undone: ask the user first with request_confirmation.",
        "confirmation_mismatch" to "The user approved a different action: ask again with request_confirmation.",
        "approval_unavailable" to "Nobody can approve this in this run: hand it to the user with hand_to_user.",
        "target_unresolved" to "Cannot tell what this would act on: use a ref from the latest screen read.",
        "own_app" to "This acts on Mika itself, which is not allowed.",
    )

    /**
     * A refusal with [code]; with [advice] it tells the model what to do next. [before] are the verdicts
     * seen, [hit] the irreversible action found and [reason] why an approval did not fit.
     */
    fun content(code: String, advice: Boolean, before: List<GuardVerdict>, hit: Irreversible?, reason: String?): JsonObject =
        buildJsonObject {
            put("ok", false)
            put("error", code)
            if (advice) ADVICE[code]?.let { put("message", it) }
            hit?.let { put("action", it.action.name); put("matched", it.matched) }
            reason?.let { put("reason", it) }
            if (before.isNotEmpty()) put("guard", JsonArray(before.map { it.toJson() }))
        }
}

/** Which verbs change what is on the screen or in the world, and which only look. */
object ClassifiedRisk {
    private val LOOKS = setOf(
        Verb.ListElements, Verb.ReadPage, Verb.Observe, Verb.Query, Verb.Capture, Verb.ViewPastScreens,
        Verb.ViewUserScreen, Verb.ListApps, Verb.WaitFor, Verb.Wait, Verb.PhoneEvent, Verb.ShowAlarms,
        Verb.KnowledgeSearch, Verb.KnowledgeRead, Verb.SkillSearch, Verb.SkillRead, Verb.MemorySearch,
        Verb.HistoryRead, Verb.SettingsList,
    )

    fun changesState(verb: Verb?): Boolean = verb != null && verb !in LOOKS
}
