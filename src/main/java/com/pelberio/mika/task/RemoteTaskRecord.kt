/*
 * Converts terminal task states and steer lists to and from the JSON text stored in receipt rows.
 * Decoding never throws. Malformed text, a non-object top level, an unknown type, or a done record
 * without an answer all become UNREADABLE. Steer entries lacking either string are dropped. Fail
 * kinds use snake_case wire names, and missing verified or reviewed flags decode as true.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.remote.RemoteSteer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** JSON format of stored task results and steers. */
internal object RemoteTaskRecord {
  private val json = Json { ignoreUnknownKeys = true }
  /**
   * Stands in for any result that cannot be decoded, so a damaged row still shows as a failed
   * task.
   */
  val UNREADABLE: TaskState.Terminal = TaskState.Failed(
      "The saved result of this task could not be read.", FailKind.Environment,
  )

  fun encode(state: TaskState.Terminal) =
      buildJsonObject {
        when (state) {
          is TaskState.Cancelled -> put("type", "cancelled")
          is TaskState.Failed -> {
            put("type", "failed")
            put("reason", state.reason)
            put("kind", state.kind.wire())
          }
          is TaskState.Succeeded -> {
            put("type", "done")
            put("answer", state.answer)
            put("verified", state.verified)
            // Optional fields are written only when present, and decode reads their absence back
            // as null or an empty list.
            state.note?.let { put("note", it) }
            if (state.unconfirmed.isNotEmpty()) putJsonArray("unconfirmed") { state.unconfirmed.forEach { add(it) } }
            put("reviewed", state.reviewed)
          }
        }
      }.toString()

  fun decode(text: String): TaskState.Terminal = runCatching {
    // A non-object top level makes this cast throw, and runCatching turns that into UNREADABLE.
    val obj = json.parseToJsonElement(text) as JsonObject
    when (obj.str("type")) {
      "cancelled" -> TaskState.Cancelled
      "failed" -> TaskState.Failed(obj.str("reason") ?: "", obj.str("kind").asFailKind())
      "done" -> TaskState.Succeeded(
          answer = obj.str("answer") ?: return@runCatching UNREADABLE,
          verified = obj.bool("verified") ?: true,
          note = obj.str("note"),
          unconfirmed = (obj["unconfirmed"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
          reviewed = obj.bool("reviewed") ?: true,
      )
      else -> UNREADABLE
    }
  }.getOrDefault(UNREADABLE)

  fun encodeSteers(steers: List<RemoteSteer>) =
      buildJsonArray { steers.forEach { add(buildJsonObject { put("messageId", it.messageId); put("state", it.state) }) } }.toString()

  /**
   * Text that is not an array yields an empty list. Each element needs both strings, so
   * [{"messageId":"m1"}] decodes to an empty list.
   */
  fun decodeSteers(text: String): List<RemoteSteer> = runCatching {
    (json.parseToJsonElement(text) as JsonArray).mapNotNull { element ->
      (element as? JsonObject)?.let { RemoteSteer(it.str("messageId") ?: return@mapNotNull null, it.str("state") ?: return@mapNotNull null) }
    }
  }.getOrDefault(emptyList())

  private fun FailKind.wire() = when (this) {
    // Stored rows are matched against these names on decode, so renaming one makes old records
    // fall back to the enum name or Environment.
    FailKind.Model -> "model"; FailKind.Guard -> "guard"; FailKind.StepLimit -> "step_limit"
    FailKind.Environment -> "environment"; FailKind.Interrupted -> "interrupted"; FailKind.GaveUp -> "gave_up"
  }

  // Matches the wire name first, then the enum name, else Environment.
  private fun String?.asFailKind() = FailKind.entries.firstOrNull { it.wire() == this }
      ?: FailKind.entries.firstOrNull { it.name == this }
      ?: FailKind.Environment

  /**
   * Only string primitives count, so a numeric answer is treated as missing and the record becomes
   * UNREADABLE.
   */
  private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
  private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
}
