package com.pelberio.mika.core.cap.web

/** 等待的结果：met 是否满足；waitedMs 实际等待时长；url 页面地址，可能为空。 */
data class WaitOutcome(
    val met: Boolean,
    val waitedMs: Long,
    val url: String?,
)
