/*
 * Asks a chat model to put each installed app, given as a package name and label, into a category
 * with a short reason. classify builds one JSON request, sends it under the "app_classifier"
 * system prompt, joins the text parts of the reply and hands them to parse. parse keeps only
 * entries for packages that were asked about. The main model is tried first and a separate
 * fallback second. The first non-empty result wins, and an empty map is returned if neither gives
 * one.
 */
package com.pelberio.mika.core.access

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.prompt.Prompts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Classifies installed apps with a chat model.
 *
 * Input shape sent to the LLM:
 * ```
 * { "language": "English", "apps": [ {"package":"com.foo","label":"Foo Pay"}, ... ] }
 * ```
 *
 * Falls back to an empty map when no model gives a usable answer.
 */
class AppClassifier(
    private val model: ChatModel,
    private val fallback: ChatModel? = null,
    private val language: String = "English",
) {
    /**
     * Each pair is read as (package, label), and an empty list returns at once without calling any
     * model.
     */
    suspend fun classify(apps: List<Pair<String, String>>): Map<String, AppClassification> {
        if (apps.isEmpty()) return emptyMap()
        val userInput = buildJsonObject {
            put("language", language)
            putJsonArray("apps") {
                apps.forEach { (pkg, label) ->
                    add(buildJsonObject {
                        put("package", pkg)
                        put("label", label)
                    })
                }
            }
        }
        // The identity check stops a model from being queried twice when the same instance is also
        // passed as the fallback.
        val candidates = listOfNotNull(model, fallback?.takeIf { it !== model })
        for (candidate in candidates) {
            val result = try {
                // A call that takes longer than 30 seconds yields null, so the loop moves on just
                // as it does after an error.
                withTimeoutOrNull(30_000) {
                    val msg = candidate.complete(
                        system = Prompts.role("app_classifier"),
                        messages = listOf(
                            Message(
                                Role.User, listOf(Part.Text(userInput.toString())),
                                author = Author.User,
                            ),
                        ),
                        tools = emptyList(),
                    )
                    val raw = msg.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
                    parse(raw, apps.map { it.first }.toSet())
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the calling coroutine is not swallowed as a model
                // failure.
                throw e
            } catch (e: Exception) {
                // A failing model falls through to the next candidate
                null
            }
            // An empty map counts as a failure, so a reply with no usable entries still gives the
            // fallback a turn.
            if (!result.isNullOrEmpty()) return result
        }
        return emptyMap()
    }

    companion object {
        /**
         * Any parse error, such as a reply that is not an array, empties the whole result rather
         * than returning part of it. Category names must match an AppCategory entry exactly,
         * otherwise Unknown is used, and for a repeated package toMap keeps the last entry.
         */
        fun parse(raw: String, packages: Set<String>): Map<String, AppClassification> {
            return runCatching {
                val cleaned = raw.trim()
                    .removePrefix("```json")
                    .removePrefix("```")
                    .removeSuffix("```")
                    .trim()
                val array = Json.parseToJsonElement(cleaned).jsonArray
                array.mapNotNull { elem ->
                    val obj = elem.jsonObject
                    val pkg = obj["package"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    if (pkg !in packages) return@mapNotNull null
                    val category = obj["category"]?.jsonPrimitive?.content
                        ?.let { name -> AppCategory.entries.firstOrNull { it.name == name } }
                        ?: AppCategory.Unknown
                    val reason = obj["reason"]?.jsonPrimitive?.content ?: ""
                    pkg to AppClassification(category, reason.take(240))
                }.toMap()
            }.getOrElse { emptyMap() }
        }
    }
}
