package com.pelberio.mika.core.tool

import com.pelberio.mika.core.model.ToolSpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A tool's name, description and JSON-schema parameters, as offered to the model. */
class ToolDef(
    val name: String,
    val description: String,
    val properties: Map<String, JsonObject> = emptyMap(),
    val required: List<String> = emptyList(),
) {
    /** Keys a call may carry: the declared ones plus "reason". */
    val allowed: Set<String> = properties.keys + "reason"

    fun spec(): ToolSpec = ToolSpec(name, description, schema().toString())

    private fun schema(): JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", JsonObject(properties))
        if (required.isNotEmpty()) put("required", JsonArray(required.map(::JsonPrimitive)))
    }
}
