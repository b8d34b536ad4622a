package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.uistate.ScreenSnapshot
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Finds elements of a phone screen read by what phone_query asks. */
object PhoneAutomationEngine {
    /** Case-insensitive parts to look for; a null part matches everything. */
    data class Query(val text: String?, val resourceId: String?, val role: String?)

    /** The elements of [snapshot] matching [q], at most [limit]: `snapshotId`, `count` (all matches) and `matches`. */
    fun find(snapshot: ScreenSnapshot, q: Query, limit: Int): Map<String, JsonElement> {
        val hits = snapshot.elements.filter { e ->
            has(e.name, q.text) || has(e.hint, q.text) && q.text != null
        }.filter { has(it.resourceId, q.resourceId) && has(it.role, q.role) }
        return mapOf(
            "snapshotId" to JsonPrimitive(snapshot.snapshotId),
            "count" to JsonPrimitive(hits.size),
            "matches" to buildJsonArray {
                hits.take(limit).forEach { e ->
                    add(buildJsonObject {
                        put("ref", e.ref)
                        put("role", e.role)
                        if (e.name.isNotEmpty()) put("name", e.name)
                        e.resourceId?.let { put("resourceId", it) }
                        put("bounds", buildJsonArray { e.bounds.forEach { add(JsonPrimitive(it)) } })
                        if (e.clickable) put("clickable", true)
                        if (e.editable) put("editable", true)
                    })
                }
            },
        )
    }

    private fun has(value: String?, part: String?): Boolean =
        part == null || value != null && value.contains(part, ignoreCase = true)
}
