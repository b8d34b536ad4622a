package com.pelberio.mika.core.knowledge

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** A skill's `scripts/manifest.json`: `{"scripts": [{"file", "runnable", "reason"}]}`. */
object ScriptManifest {
    fun parse(text: String): List<ScriptEntry> {
        val root = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return emptyList()
        return (root["scripts"] as? JsonArray).orEmpty().mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val file = (o["file"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            ScriptEntry(file, (o["runnable"] as? JsonPrimitive)?.booleanOrNull ?: true, (o["reason"] as? JsonPrimitive)?.contentOrNull)
        }
    }
}
