package com.pelberio.mika.voice

import kotlinx.coroutines.flow.Flow

/**
 * 一次语音转文字。
 */
interface SpeechSession {
    /** 事件流。 */
    val events: Flow<SpeechEvent>

    /** 会话是否仍处于活动状态。 */
    val live: Boolean

    /** 取消本次识别。 */
    fun cancel()

    /** 释放占用的资源。 */
    fun release()
}
