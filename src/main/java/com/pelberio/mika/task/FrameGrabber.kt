/*
 * Fetches the latest frame bitmap from the web stack's host, possibly null.
 */
package com.pelberio.mika.task

import android.graphics.Bitmap
import com.pelberio.mika.cap.web.WebStack

// 取最新一帧截图。
internal class FrameGrabber(private val stack: WebStack) {
    suspend operator fun invoke(): Bitmap? {
        return stack.host.latestFrame()
    }
}
