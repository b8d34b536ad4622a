package com.pelberio.mika.core.tool

import com.pelberio.mika.core.net.UrlHost
import com.pelberio.mika.core.observation.Place

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Verbs whose successful result carries a `url` the place can be read from. */
private val SITE_RESULT_VERBS = setOf(Verb.Observe, Verb.ListElements, Verb.Navigate, Verb.ReadPage)

/**
 * Tolerant decode of call arguments: blank input, malformed JSON or a non-object all
 * yield an empty object.
 */
fun parseArgs(json: String): JsonObject =
    try {
        // An empty or blank string parses as {}. Only SerializationException is caught.
        Json.parseToJsonElement(json.ifBlank { "{}" }) as? JsonObject ?: JsonObject(emptyMap())
    } catch (_: SerializationException) { JsonObject(emptyMap()) }

/** The place a result reports: the current app of the result or its screen, else the
 *  current site of either. */
fun placeOf(content: JsonObject): Place? {
    // An app takes priority over a site, and the result's top level takes priority over its nested
    // screen.
    val screen = content["screen"] as? JsonObject
    return (contentOf(content, "currentApp") ?: contentOf(screen, "currentApp"))
        ?.let { Place.app(it) }
        ?: (contentOf(content, "currentSite") ?: contentOf(screen, "currentSite"))?.let { Place.site(it) }
}

/**
 * A missing key, a JSON null or a non-primitive value all yield null.
 */
private fun contentOf(`object`: JsonObject?, key: String): String? =
    (`object`?.get(key) as? JsonPrimitive)?.contentOrNull

/** The place a CALL lands on, or null when it produced no page for the host to see. */
fun placeAfter(verb: Verb?, content: JsonObject): Place? =
    placeOf(content) ?: if (verb in SITE_RESULT_VERBS && content["ok"] == JsonPrimitive(true))
        (content["url"] as? JsonPrimitive)?.contentOrNull
            ?.let(UrlHost::of)?.let { Place.site(it) }
    else null
