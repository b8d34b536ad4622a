package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ModelProtocol

/** One remembered model: which provider serves it, through which protocol, with what capabilities. */
data class ProviderConfig(
    val id: String,
    val kind: Kind,
    val baseUrl: String,
    val model: String,
    val capabilities: Capabilities,
    val name: String = "",
    val providerId: String = "",
) {
    /** How a provider is spoken to; the stored name is [name]. */
    enum class Kind(val protocol: ModelProtocol) {
        OpenAiCompat(ModelProtocol.ChatCompletions),
        OpenAiResponses(ModelProtocol.Responses),
        Anthropic(ModelProtocol.Messages),
        Gemini(ModelProtocol.GenerateContent),
        ChatGpt(ModelProtocol.Responses),
        Xai(ModelProtocol.Responses),
        ;

        companion object {
            /** The plain (key-based) kind that speaks [protocol]. */
            fun of(protocol: ModelProtocol): Kind = when (protocol) {
                ModelProtocol.ChatCompletions -> OpenAiCompat
                ModelProtocol.Responses -> OpenAiResponses
                ModelProtocol.Messages -> Anthropic
                ModelProtocol.GenerateContent -> Gemini
            }
        }
    }
}
