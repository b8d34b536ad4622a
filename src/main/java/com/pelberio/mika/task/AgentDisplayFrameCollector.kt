/*
 * Mirrors each display frame into the run's frames state; on the web surface frames are dropped
 * and the state keeps its value.
 */
package com.pelberio.mika.task

import android.graphics.Bitmap

import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** [AgentDisplayFramesJob] 的下游收集器：把 [bitmap] 镜像进 [_frames]（预览不被允许时写 null，web 线不写）。 */
internal suspend fun AgentDisplayFrameCollector(
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    flow: TaskRun,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>
): FlowCollector<Bitmap?> = FlowCollector { bitmap ->
    if (dispatcher.element?.surface == "web") return@FlowCollector
    // Denial writes null, clearing the last shown frame instead of keeping it.
    flow._frames.value = if (executePreviewAllowed(accessGuard)) bitmap else null
}
