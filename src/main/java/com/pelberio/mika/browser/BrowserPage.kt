package com.pelberio.mika.browser

/**
 * 浏览器里一个页面的状态快照。不可变。
 *
 * @property url 当前 url。
 * @property title 当前标题。
 * @property progress 加载进度。
 * @property loading 是否正在加载。
 * @property canBack 返回栈还有东西可退。
 * @property canForward 前进栈还有东西可进。
 * @property desktop 这一页是不是按桌面站加载的。
 * @property loginFor 刚登好的宿主（主机名），没有则为 null。
 */
data class BrowserPage(
    val url: String,
    val title: String,
    val progress: Int,
    val loading: Boolean,
    val canBack: Boolean,
    val canForward: Boolean,
    val desktop: Boolean = false,
    val loginFor: String? = null,
)
