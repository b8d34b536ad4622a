/*
 * Turns each ModelError variant into one user-facing sentence that says what went wrong and where
 * in settings to fix it. Server-supplied detail text passes through quoted before it is embedded.
 * quoted drops one trailing full stop so it does not double with the sentence's own punctuation:
 * "x." and "x。" both become "x", while "x.." keeps its dots. The JvmName annotation fixes the JVM
 * class holding these top-level functions as StopRulesKt.
 */
@file:JvmName("StopRulesKt")

package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.net.ProxyFailure

/**
 * 模型错误如何交给用户:把每种错误翻成一句能告诉用户下一步怎么做的说明。
 */
fun userReason(e: ModelError): String = when (e) {
    is ModelError.Auth -> "模型服务拒绝了请求:API Key 无效或没有权限。请在设置里检查 API Key 是否填写正确、是否有权使用该模型。"
    is ModelError.QuotaExceeded -> "模型账户额度已用完,请检查服务商账户的余额或套餐。"
    is ModelError.ModelNotFound -> buildString {
        // The not-found text has three cases. With server detail, the reply is quoted, prefixed by
        // the model name when known. Without detail, the wording depends on whether the model name
        // is empty.
        if (e.detail.isNotEmpty()) {
            if (e.model.isNotEmpty()) append("调用模型「${e.model}」时")
            append("服务端回复：${quoted(e.detail)}。可能是模型名不对，或者服务那边暂时不可用。")
        } else if (e.model.isEmpty()) append("找不到该模型,")
        else append("模型「${e.model}」在这个服务商那里不存在。")
        // A closing hint is always appended. With an empty model name it points to checking the
        // model name and Base URL; otherwise it asks for the full model ID.
        append(
            if (e.model.isEmpty()) "请到设置 › 模型检查模型名和 Base URL 是否正确。"
            else "去设置 › 模型,检查模型名(要填完整的模型 ID,比如 Gemini 的模型名类似 gemini-flash-latest)或改用对应的预设。"
        )
    }
    is ModelError.ModelNotAvailable -> "模型「${e.model.ifEmpty { "当前模型" }}」这个账号没开通或没权限用。去设置 › 模型换一个模型，或到服务商后台开通。"
    is ModelError.ToolsUnsupported -> "模型「${e.model.ifEmpty { "当前模型" }}」不支持调用工具,Mika 干活要靠工具。去设置 › 模型换一个会调用工具的模型。"
    is ModelError.ContextTooLong -> "对话内容超出了模型的上下文长度,请换用上下文更长的模型,或把任务拆小一些。"
    is ModelError.ContentRefused -> "模型拒绝处理该内容,请调整任务描述或换一个模型。"
    is ModelError.RateLimited -> "模型服务限流,重试后仍然请求太频繁。请稍后再试,或检查账户的调用频率限制。"
    is ModelError.Network -> "连接模型服务失败,重试后仍然不通。请检查网络和 Base URL。"
    is ModelError.Proxy -> when (e.failure) {
        // A rejection of the proxy credentials is reported as HTTP 407, pointing at the user name
        // and password in the proxy address.
        ProxyFailure.AuthFailed ->
            "网络代理拒绝了账号或密码(HTTP 407)。请在设置 › 网络代理 里检查代理地址中的用户名和密码。"
        // An unreachable proxy also gets the advice to clear the proxy setting when none is
        // needed.
        ProxyFailure.Unreachable ->
            "连不上网络代理,或代理没有转发这个请求,重试后仍然不通。请检查代理是否开着、" +
                "设置 › 网络代理 里的地址和端口是否正确;不需要代理时把它清空。"
    }
    is ModelError.Server -> "模型服务出错(HTTP ${e.status}),请稍后再试。"
    is ModelError.StreamCut ->
        "模型的回复还没传完,连接就在上游被断开了,重试后仍然如此。" +
            "常见原因是网络不稳,或中转服务、网关的空闲超时太短(模型长时间思考时容易碰上)。请稍后再试。"
    is ModelError.BadResponse -> "${e.message}。请检查 Base URL 和接口类型是否匹配。"
    is ModelError.ChatGptLimitReached -> "ChatGPT 额度用完了,稍后再试。用量可以在 ChatGPT 设置 › 用量(chatgpt.com/settings/usage)查看;Plus 每 5 小时的额度和其他用 ChatGPT 登录的 App 共用。也可以先换一个模型。"
    is ModelError.ChatGptNotEligible -> "这个账号不能在其他 App 里用 ChatGPT 额度(需要 Plus 或 Pro,并且所在地区和账号设置允许)。" +
        (if (e.detail.isNotEmpty()) "服务端说明:${quoted(e.detail)}。" else "") + "可以换一个模型。"
    is ModelError.SignInExpired ->
        "${e.account} 登录已失效,请在设置 › 模型里重新用 ${e.account} 登录。"
    is ModelError.AccountPlanNotAllowed ->
        "你的 ${e.account} 订阅档位不能用这个接口(HTTP 403)。" +
            (if (e.detail.isNotEmpty()) "服务端说明:${quoted(e.detail)}。" else "") +
            "可以改用 ${e.account} 的 API Key,或在设置 › 模型里换一个模型。"
}

/** 把服务端原话嵌进句子里:去掉结尾的单个句号,省略号("..")保留。 */
private fun quoted(detail: String): String =
    // 防双句号,服务端自己就带标点
    if (!detail.endsWith("..") && (detail.endsWith(".") || detail.endsWith("。"))) detail.dropLast(1) else detail
