package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.uistate.WebInfo
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** Reads the page script's element tree (`tree()`) into a screen snapshot of the page's view. */
object PageTree {
    /**
     * [json] is `{els, vw, vh, dpr, trunc, mut}` with element bounds in CSS pixels of a `vw`-wide
     * viewport; they are scaled to the [viewWidth] x [viewHeight] view. Element i gets ref `@e(i+1)`.
     */
    fun parse(json: String, viewWidth: Int, viewHeight: Int, snapshotId: String, web: WebInfo): ScreenSnapshot {
        val doc = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()
        val cssWidth = (doc?.get("vw") as? JsonPrimitive)?.doubleOrNull?.takeIf { it > 0 }
        val scale = if (cssWidth != null) viewWidth / cssWidth else 1.0
        val els = (doc?.get("els") as? JsonArray).orEmpty()
        val elements = els.mapIndexedNotNull { i, e ->
            val o = e as? JsonObject ?: return@mapIndexedNotNull null
            val b = (o["b"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                ?.takeIf { it.size == 4 } ?: return@mapIndexedNotNull null
            val bounds = b.map { (it * scale).roundToInt() }
            val meaningful = o.flag("me")
            UiElement(
                ref = "@e${i + 1}",
                role = o.text("role") ?: "generic",
                name = o.text("name").orEmpty(),
                resourceId = o.text("id"),
                bounds = bounds,
                centerX = (bounds[0] + bounds[2]) / 2,
                centerY = (bounds[1] + bounds[3]) / 2,
                hint = o.text("hint"),
                editable = o.flag("ed"),
                focused = o.flag("fo"),
                clickable = meaningful,
                meaningful = meaningful,
            )
        }
        return ScreenSnapshot(
            snapshotId = snapshotId,
            packageName = null,
            elements = elements,
            width = viewWidth,
            height = viewHeight,
            web = web,
            truncated = (doc?.get("trunc") as? JsonPrimitive)?.booleanOrNull == true,
        )
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true
}
