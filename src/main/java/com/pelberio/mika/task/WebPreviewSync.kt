/*
 * Polls every half second until the coroutine is cancelled, reading the dispatcher's surface and
 * web stack state, choosing a WebPreview, and publishing the frame and web-open flags on taskRun.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.web.WebStack
import com.pelberio.mika.core.tool.ToolDispatcher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 每半秒按面板状态刷新截图和网页打开状态。
internal class WebPreviewSync(
    private val dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    private val taskRun: TaskRun,
    private val stack: WebStack,
) {
    suspend operator fun invoke() {
        // 界面和上一轮不同就清掉旧截图。
        var initialSurface: String? = null
        while (true) {
            delay(500L)
            val source: String? = dispatcher.element?.surface
            // initialSurface carries the previous poll's surface. On the first poll it is null, so
            // the frame is cleared only if a surface is already set.
            var surface: String? = initialSurface
            if (source != surface) {
                taskRun._frames.value = null
                surface = source
            }
            val preview = WebPreview.of(
                source == "web",
                stack.hasVisibleTab,
                stack.handedOver || stack.onBorrowedTab
            )
            when (preview) {
                WebPreview.Frames -> {
                    // Grabs the frame on the IO dispatcher; a null bitmap keeps the previous
                    // frame.
                    val bitmap = withContext(Dispatchers.IO) { FrameGrabber(stack).invoke() }
                    if (bitmap != null) {
                        taskRun._frames.value = bitmap
                    }
                }

                WebPreview.Hidden, WebPreview.NoPage -> {
                    taskRun._frames.value = null
                }

                // Off leaves the current frame untouched.
                WebPreview.Off -> {}
            }
            // Written on every poll, Off included.
            taskRun._webOpen.value = preview.open
            initialSurface = surface
        }
    }
}
