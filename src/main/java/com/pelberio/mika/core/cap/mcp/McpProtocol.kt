/*
 * Turns MCP JSON-RPC objects into descriptor and result models, using empty strings, an empty
 * schema, false or zero when a field is missing or has the wrong type. The descriptor builders map
 * one object to one model. The three result renderers each walk a content array and map every
 * object element to one line. They drop elements that yield null and join the rest with newlines.
 * The functions share no state and can be called in any order.
 */
package com.pelberio.mika.core.cap.mcp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Pure MCP decoders: JSON-RPC objects → protocol models. No I/O; handles
 * optional fields, the text/image/resource content union and `isError`.
 */

fun mcpToolDescriptor(o: JsonObject): McpToolDescriptor {
    // This is null when annotations are absent or not an object. Each hint then stays null rather
    // than false, so an unknown hint is kept apart from an explicit false.
    val annotations = o["annotations"] as? JsonObject
    return McpToolDescriptor(
        name = (o["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
        description = (o["description"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
        inputSchema = o["inputSchema"] as? JsonObject ?: JsonObject(emptyMap()),
        annotations = McpAnnotations(
            readOnlyHint = (annotations?.get("readOnlyHint") as? JsonPrimitive)?.booleanOrNull,
            destructiveHint = (annotations?.get("destructiveHint") as? JsonPrimitive)?.booleanOrNull,
            openWorldHint = (annotations?.get("openWorldHint") as? JsonPrimitive)?.booleanOrNull,
        ),
        estimatedCostUnits =
            (o["estimatedCostUnits"] as? JsonPrimitive)?.longOrNull ?: 0L,
    )
}

/**
 * The fallback is used when the error is null, is not an object, has no message, or its message is
 * JSON null, because contentOrNull gives null for JsonNull.
 */
internal fun mcpErrorMessage(error: JsonElement?, fallback: String = "JSON-RPC error"): String =
    (error as? JsonObject)?.get("message")?.let { (it as? JsonPrimitive)?.contentOrNull } ?: fallback

/**
 * Unlike the other string fields, mimeType stays null when it is absent.
 */
fun mcpResourceDescriptor(o: JsonObject): McpResourceDescriptor = McpResourceDescriptor(
    uri = (o["uri"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
    name = (o["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
    description = (o["description"] as? JsonPrimitive)?.contentOrNull ?: "",
    mimeType = (o["mimeType"] as? JsonPrimitive)?.contentOrNull,
)

fun mcpPromptDescriptor(o: JsonObject): McpPromptDescriptor = McpPromptDescriptor(
    name = (o["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
    description = (o["description"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
    arguments = (o["arguments"] as? JsonArray).orEmpty().mapNotNull { element ->
        val argument = element as? JsonObject ?: return@mapNotNull null
        // Argument entries that are not objects are dropped, not defaulted, so the list can be
        // shorter than the JSON array.
        McpPromptArgument(
            name = (argument["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            description = (argument["description"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            required = (argument["required"] as? JsonPrimitive)?.booleanOrNull ?: false,
        )
    },
)

/**
 * Render a `resources/read` result into a single text block for the model.
 * Text contents ship as-is; blobs are summarized with their base64 length + mime
 * (never dumped into context); other contents fall back to their uri, and the
 * whole result is the fallback when nothing renders.
 */
fun mcpResourceResult(result: JsonObject): McpResult {
    // Text wins over blob when both are present. An entry with no text, blob or uri maps to null
    // and is dropped. For example, a 12-character blob with no mimeType becomes "[blob:
    // application/octet-stream, 12 base64 chars]".
    val body = ((result["contents"] as? JsonArray).orEmpty()).mapNotNull { element ->
        val o = element as? JsonObject ?: return@mapNotNull null
        (o["text"] as? JsonPrimitive)?.contentOrNull ?: run {
            val uri = (o["uri"] as? JsonPrimitive)?.contentOrNull
            val mime = (o["mimeType"] as? JsonPrimitive)?.contentOrNull ?: "application/octet-stream"
            val blob = (o["blob"] as? JsonPrimitive)?.contentOrNull
            if (blob != null) "[blob: $mime, ${blob.length} base64 chars]" else uri
        }
    }.joinToString("\n")
    // The raw result JSON is used when every entry was dropped, when contents is missing, or when
    // the only text is empty.
    return McpResult(text = body.ifEmpty { result.toString() })
}

/** Render a `prompts/get` result into a transcript-ish text block. */
fun mcpPromptResult(result: JsonObject): McpResult {
    val description = (result["description"] as? JsonPrimitive)?.contentOrNull.orEmpty()
    val body = ((result["messages"] as? JsonArray).orEmpty()).mapNotNull { element ->
        val o = element as? JsonObject ?: return@mapNotNull null
        val role = (o["role"] as? JsonPrimitive)?.contentOrNull ?: "message"
        val content = o["content"] as? JsonObject ?: return@mapNotNull null
        // Each message must have an object content, or it is skipped; unknown content types are
        // skipped too. For example, role user with image/png content gives "user: [image:
        // image/png]".
        when ((content["type"] as? JsonPrimitive)?.contentOrNull) {
            "text" -> "$role: ${(content["text"] as? JsonPrimitive)?.contentOrNull.orEmpty()}"
            "image" -> "$role: [image: ${(content["mimeType"] as? JsonPrimitive)?.contentOrNull.orEmpty()}]"
            "resource" -> {
                val resource = content["resource"] as? JsonObject
                // This prefers the resource text, then its uri, then an empty string, so the line
                // can be just "role: ".
                val text = (resource?.get("text") as? JsonPrimitive)?.contentOrNull
                    ?: (resource?.get("uri") as? JsonPrimitive)?.contentOrNull.orEmpty()
                "$role: $text"
            }
            else -> null
        }
    }.joinToString("\n")
    // A blank description or blank body is left out. If both are blank the text is empty, because
    // this renderer, unlike the other two, has no fallback.
    val text = listOfNotNull(description.ifBlank { null }, body.ifBlank { null }).joinToString("\n")
    return McpResult(text = text)
}

/**
 * Render a `tools/call` result into the model-facing string. Embedded
 * resources contribute their text (or uri); image data is summarized
 * (never dumped into context); `structuredContent` is the fallback when no
 * content renders. `isError` comes from the tool, not transport.
 */
fun mcpToolResult(result: JsonObject): McpResult {
    // A missing isError, or one that is not a boolean, counts as false.
    val isError = (result["isError"] as? JsonPrimitive)?.booleanOrNull ?: false
    val body = ((result["content"] as? JsonArray).orEmpty()).mapNotNull { element ->
        val o = element as? JsonObject ?: return@mapNotNull null
        // An image with no mimeType renders as "[image]", and with one as "[image: image/png]". A
        // resource with neither text nor uri is dropped.
        when ((o["type"] as? JsonPrimitive)?.contentOrNull) {
            "text" -> (o["text"] as? JsonPrimitive)?.contentOrNull
            "image" -> "[image${(o["mimeType"] as? JsonPrimitive)?.contentOrNull?.let { ": $it" } ?: ""}]"
            "resource" -> (o["resource"] as? JsonObject)?.let {
                (it["text"] as? JsonPrimitive)?.contentOrNull
                    ?: (it["uri"] as? JsonPrimitive)?.contentOrNull
            }
            else -> null
        }
    }.joinToString("\n")
    val structured = result["structuredContent"]?.toString()
    // structuredContent, written as JSON text, is used only when no content line rendered. If it
    // is also absent, the text is empty.
    val text = body.ifEmpty { structured ?: "" }
    // The cost comes from the result's _meta object and defaults to 0 when _meta or costUnits is
    // missing.
    val costUnits = (result["_meta"] as? JsonObject)?.get("costUnits")?.jsonPrimitive?.longOrNull ?: 0L
    return McpResult(text = text, isError = isError, costUnits = costUnits)
}
