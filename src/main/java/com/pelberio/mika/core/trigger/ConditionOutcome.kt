package com.pelberio.mika.core.trigger

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** What a trigger's read-only condition check found. */
sealed class ConditionOutcome {
    data class Met(val evidence: String) : ConditionOutcome()
    data class NotMet(val evidence: String) : ConditionOutcome()
    /** The check ended without a readable answer. */
    data class Error(val reason: String) : ConditionOutcome()

    companion object {
        /** Reads the `{"met": …, "evidence": …}` object a check ends with (TaskService.startTrigger). */
        fun parse(answer: String): ConditionOutcome {
            val start = answer.indexOf('{')
            val end = answer.lastIndexOf('}')
            if (start < 0 || end < start) return Error("no JSON in the check's answer")
            val obj = runCatching { Json.parseToJsonElement(answer.substring(start, end + 1)) as? JsonObject }.getOrNull()
                ?: return Error("unreadable JSON in the check's answer")
            val met = runCatching { obj["met"]?.jsonPrimitive?.booleanOrNull }.getOrNull()
                ?: return Error("the check's answer has no met value")
            val evidence = runCatching { obj["evidence"]?.jsonPrimitive?.contentOrNull }.getOrNull().orEmpty()
            return if (met) Met(evidence) else NotMet(evidence)
        }
    }
}
