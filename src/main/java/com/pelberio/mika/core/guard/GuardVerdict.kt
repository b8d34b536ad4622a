package com.pelberio.mika.core.guard

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

enum class Severity { Warn, Stop }

/**
 * A guard's finding about the run's recent actions: [code] names it, [severity] says whether it stops the run,
 * [content] carries its detail for the model.
 */
data class GuardVerdict(val code: String, val severity: Severity, val content: JsonObject = JsonObject(emptyMap())) {
    /** The verdict as a result shows it: its code, its severity and its detail. */
    fun toJson(): JsonObject = JsonObject(
        mapOf("code" to JsonPrimitive(code), "severity" to JsonPrimitive(severity.name.lowercase())) + content,
    )
}
