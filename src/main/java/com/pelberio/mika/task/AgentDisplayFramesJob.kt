package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort

import kotlin.jvm.internal.Ref

/**
 * 持续收集屏内虚拟屏的帧，镜像进 [_frames]。
 *
 * 仅 **device 线**收集：当前分发器的 surface 为 `web` 时跳过该帧，[_frames] 不更新。
 * @param display 本次运行的虚拟屏（[AgentDisplay.frames] 为其帧流）。
 * @param dispatcher 当前分发器；[accessGuard] 预览授权上下文。
 */
internal suspend fun AgentDisplayFramesJob(
    display: AgentDisplay,
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    flow: TaskRun,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>
) {
    // Suspends while the frame flow keeps emitting; the surface check runs per frame, so switching
    // to web pauses updates without stopping collection.
    display.frames.collect(AgentDisplayFrameCollector(dispatcher, flow, accessGuard))
}
