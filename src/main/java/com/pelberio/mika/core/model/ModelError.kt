/*
 * Defines a sealed set of exceptions, each carrying a fixed Chinese message meant for display, so
 * callers can throw a subclass and the UI only has to read message. Several subclasses also keep
 * data that never reaches the message, such as retryAfterMs, status, failure, or the detail of
 * AccountPlanNotAllowed, ModelNotFound and ModelNotAvailable, for code that needs to branch on it.
 * An empty-string default selects the generic wording; a non-empty model or detail is inserted
 * into the text instead.
 */
package com.pelberio.mika.core.model

import com.pelberio.mika.core.net.ProxyFailure

/**
 * 模型相关错误:用户友好的中文 message。UI 层只展示 message。
 * 全部继承自 [Exception],网络层可直接 `throw ModelError.Network(e)`。
 */
sealed class ModelError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** 鉴权失败。 */
    class Auth : ModelError("API Key 无效或没有权限")

    /** 429 / 限流。[retryAfterMs] 为服务端给的退避毫秒(可空)。 */
    class RateLimited(val retryAfterMs: Long?) : ModelError("请求太频繁,请稍后再试")

    /** 402 / 额度用尽。 */
    class QuotaExceeded : ModelError("额度已用完")

    /** 5xx。 */
    class Server(val status: Int) : ModelError("模型服务出错(HTTP $status)")

    /** 通用网络故障。 */
    class Network(cause: Throwable? = null) : ModelError("网络连接失败", cause)

    /** 代理环节失败:代理自身挂了(Unreachable)与代理认证失败(AuthFailed)语义不同。 */
    class Proxy(val failure: ProxyFailure, cause: Throwable? = null) : ModelError(
        when (failure) {
            /**
             * This when has no else branch, so it compiles only while it covers every ProxyFailure
             * case; adding a new case means adding its message here.
             */
            ProxyFailure.Unreachable -> "连不上网络代理"
            /**
             * The cause is passed on to Exception unchanged, so the underlying network error stays
             * reachable for logging.
             */
            ProxyFailure.AuthFailed -> "网络代理拒绝了账号或密码"
        }, cause,
    )

    /** 模型返回了无法解析的内容(非法 JSON / 格式错乱)。 */
    class BadResponse(detail: String = "", cause: Throwable? = null) : ModelError(
        if (detail.isEmpty()) "模型返回了无法解析的内容" else "模型返回了无法解析的内容: $detail", cause,
    )

    /** 对话内容超出模型上下文长度。 */
    class ContextTooLong : ModelError("对话内容超出模型上下文长度")

    /** 模型拒绝处理该内容。 */
    class ContentRefused : ModelError("模型拒绝处理该内容")

    /** 该模型不支持调用工具。 */
    class ToolsUnsupported(val model: String = "") : ModelError(
        if (model.isEmpty()) "该模型不支持调用工具" else "模型「$model」不支持调用工具",
    )

    /** 流式回复还没传完,连接就被断开了。 */
    class StreamCut : ModelError("回复还没传完,连接就被断开了")

    /** 这个账号不能在其他 App 里用 ChatGPT 额度;[detail] 为附加说明(可空串)。 */
    class ChatGptNotEligible(val detail: String = "") : ModelError(
        if (detail.isEmpty()) "这个账号不能在其他 App 里用 ChatGPT 额度" else "这个账号不能在其他 App 里用 ChatGPT 额度: $detail",
    )

    /** 账号登录已失效。[account] 为账号所属厂商名,默认 ChatGPT。 */
    class SignInExpired(val account: String = "ChatGPT") : ModelError("登录已失效,请重新登录")

    /** ChatGPT 额度用完了。 */
    class ChatGptLimitReached : ModelError("ChatGPT 额度用完了")

    /** 账号订阅档位不允许用这个接口。[detail] 是后端原文。 */
    class AccountPlanNotAllowed(val account: String, val detail: String = "") : ModelError(
        "你的${account}订阅档位不能用这个接口",
    )

    /** 找不到指定模型(404)。 */
    class ModelNotFound(val model: String = "", val detail: String = "") : ModelError(
        if (model.isEmpty()) "找不到该模型" else "找不到模型「$model」",
    )

    /** 该账号用不了指定模型(没开通 / 没权限)。 */
    class ModelNotAvailable(val model: String = "", val detail: String = "") : ModelError(
        if (model.isEmpty()) "这个账号用不了该模型(没开通或没权限)" else "这个账号用不了模型「$model」(没开通或没权限)",
    )
}
