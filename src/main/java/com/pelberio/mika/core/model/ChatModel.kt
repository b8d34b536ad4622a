package com.pelberio.mika.core.model

/** A tool offered to the model; [parametersJsonSchema] is a JSON Schema object as text. */
data class ToolSpec(val name: String, val description: String, val parametersJsonSchema: String)

enum class StopReason { EndTurn, ToolUse, MaxTokens, Other }

/** One model answer. */
data class ModelReply(val parts: List<Part>, val stopReason: StopReason, val usage: Usage?)

/** How a provider caches prompts: on its own ([Implicit]) or only where `cache_control` marks ask ([Explicit]). */
enum class PromptCaching(val wire: String) {
    Implicit("implicit"),
    Explicit("explicit"),
    ;

    companion object {
        fun of(wire: String?): PromptCaching = entries.firstOrNull { it.wire == wire } ?: Implicit
    }
}

/** What a configured model can do. */
data class Capabilities(
    val toolCalls: Boolean,
    val vision: Boolean,
    val contextTokens: Int,
    val reasoning: Boolean = false,
    val groundingVerified: Boolean = false,
    val promptCaching: PromptCaching = PromptCaching.Implicit,
    /** False when the capabilities were derived from a listing rather than a known preset. */
    val recognized: Boolean = true,
    /** Context size at which compaction starts; null = derived from [contextTokens]. */
    val triggerTokens: Int? = null,
    val maxImages: Int = Int.MAX_VALUE,
) {
    val compactionTriggerTokens: Int? get() = triggerTokens
}

/** A chat model behind one wire protocol. */
interface ChatModel {
    val name: String
    val capabilities: Capabilities

    suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply
}

/** A [ChatModel] that can stream: [onText] gets the whole visible text so far ("" resets it). */
interface StreamingChatModel : ChatModel {
    suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply
}
