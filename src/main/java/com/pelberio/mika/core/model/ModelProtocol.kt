package com.pelberio.mika.core.model

/** The four wire protocols; [wire] is the key under a listing's `api` object and the stored name. */
enum class ModelProtocol(val wire: String) {
    ChatCompletions("chat_completions"),
    Responses("responses"),
    Messages("messages"),
    GenerateContent("generate_content"),
    ;

    companion object {
        fun of(wire: String?): ModelProtocol? = entries.firstOrNull { it.wire == wire }

        /** The protocol an endpoint path such as `/v1/chat/completions` names, if any. */
        fun ofPath(path: String): ModelProtocol? {
            val p = path.trim().trimEnd('/')
            return when {
                p.endsWith("/chat/completions") || p == "chat/completions" -> ChatCompletions
                p.endsWith("/responses") || p == "responses" -> Responses
                p.endsWith("/messages") || p == "messages" -> Messages
                p.endsWith("generateContent") -> GenerateContent
                else -> null
            }
        }
    }
}
