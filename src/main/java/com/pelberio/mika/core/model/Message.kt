package com.pelberio.mika.core.model

/** Who speaks a [Message] on the wire. */
enum class Role { System, User, Assistant, Tool }

/** Who wrote a message: the user's own words, or text Mika composed (prompts, tool results, notes). */
enum class Author { User, Mika }

/** One turn of a conversation with a model. */
data class Message(val role: Role, val parts: List<Part>, val author: Author)

/** A piece of a [Message]. */
sealed class Part {
    data class Text(val text: String) : Part()

    /** An image, base64 of the encoded bytes ([mime] names the encoding), with its pixel size. */
    data class Image(val pngBase64: String, val mime: String, val width: Int, val height: Int) : Part()

    /** Model reasoning; [opaque] is the provider's replay token (signature, tagged field), if any. */
    data class Thinking(val text: String, val opaque: String? = null) : Part()

    /** A tool call the model made; [opaque] carries what the provider needs replayed with it. */
    data class ToolCall(val id: String, val name: String, val argsJson: String, val opaque: String? = null) : Part()

    /** The result of the tool call [callId]. */
    data class ToolResult(
        val callId: String,
        val content: String,
        val isError: Boolean,
        val currentObservations: List<String> = emptyList(),
    ) : Part()
}
