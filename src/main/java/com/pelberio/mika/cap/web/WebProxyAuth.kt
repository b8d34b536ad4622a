package com.pelberio.mika.cap.web

/**
 * 代理认证的自动应答账本（实例级）。
 *
 * 每页最多自动答 3 次，之后不再自动答，交由 WebView 处理。
 * 是否可答由 [WebProxy.credentialsFor] 判定。
 */
class WebProxyAuth {

    /** 本页已自动答过几次。 */
    private var answers = 0

    /** 新页导航开始：重置计数。 */
    fun onPageStarted() { answers = 0 }

    /**
     * 给定 [host]：有代理凭据且本页未达上限时返回凭据并计数，否则 null。
     */
    fun credentialsFor(host: String?): Pair<String, String>? {
        val c = WebProxy.credentialsFor(host) ?: return null   // 无凭据或 host 不匹配 ⇒ 不自动答
        // From the fourth prompt on a page, null is returned until onPageStarted resets the count.
        if (answers >= 3) return null                // 达上限 ⇒ 不自动答
        answers++
        return c
    }
}
