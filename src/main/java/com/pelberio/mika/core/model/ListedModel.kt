package com.pelberio.mika.core.model

/** One model of a provider's listing; null fields were not stated by the provider. */
data class ListedModel(
    val id: String,
    val displayName: String = "",
    val toolCalls: Boolean? = null,
    val vision: Boolean? = null,
    val contextTokens: Int? = null,
    val reasoning: Boolean? = null,
    /** The official endpoint the listing names for this model. */
    val endpoint: ModelEndpoint? = null,
    /** `api` namespaces the listing names that no known protocol matched. */
    val unsupportedApis: List<String> = emptyList(),
    /** Whether the provider says it is a chat model. */
    val chat: Boolean? = null,
    val reasoningEfforts: List<String>? = null,
    /** Anthropic `thinking.type` values the model supports. */
    val thinkingTypes: List<String>? = null,
    /** Protocols the listing says the model is served on. */
    val protocols: List<ModelProtocol>? = null,
) {
    /** False when the provider says it is not a chat model. */
    val usable: Boolean get() = chat != false
}

/** Why a model listing failed. */
enum class ListFailure(val text: String) {
    BadResponse("模型列表返回了无法解析的内容"),
    Network("网络连接失败"),
    BadUrl("接口地址无效"),
    Auth("API Key 无效或没有权限"),
    Quota("额度已用完"),
    RateLimited("请求太频繁,请稍后再试"),
    NotSupported("该接口不提供模型列表"),
    Server("模型服务出错"),
    ;

    companion object {
        fun of(e: Throwable): ListFailure = when (e) {
            is ModelError.Auth, is ModelError.SignInExpired -> Auth
            is ModelError.QuotaExceeded -> Quota
            is ModelError.RateLimited -> RateLimited
            is ModelError.Server -> Server
            is ModelError.BadResponse -> BadResponse
            else -> Network
        }
    }
}

sealed class ModelListResult {
    data class Ok(val models: List<ListedModel>) : ModelListResult()

    data class Failed(val reason: ListFailure, val detail: String? = null) : ModelListResult() {
        val message: String get() = if (detail.isNullOrEmpty()) reason.text else "${reason.text}($detail)"
    }
}
