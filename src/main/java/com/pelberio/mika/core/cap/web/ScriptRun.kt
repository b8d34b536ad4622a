package com.pelberio.mika.core.cap.web

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** How a page script run ended. */
sealed interface ScriptRun {
    /** The script returned [value]. */
    data class Finished(val value: JsonElement) : ScriptRun
    data class Failed(val error: String, val message: String) : ScriptRun
    /** The page navigated away while the script ran. */
    object Navigated : ScriptRun
}

/** The Kotlin side a page script calls into: an [op] with its [args] gets an answer object. */
fun interface ScriptBridge {
    suspend fun call(op: String, args: JsonObject): JsonObject
}

/** One call a page script made to its bridge. */
data class ScriptCall(val id: Int, val op: String, val args: JsonObject)

/** Thrown by a bridge to end the script run with [error]. */
class ScriptAbort(val error: String, message: String? = null) : Exception(message)
