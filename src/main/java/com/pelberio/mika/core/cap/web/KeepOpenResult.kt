package com.pelberio.mika.core.cap.web

/** 保持网页开着这一操作的结果。 */
data class KeepOpenResult(
    val keep: Boolean,
    val tabId: String?,
    val url: String?,
    val title: String?,
    val host: String?,
    val hours: Int,
    val replaces: String? = null
)
