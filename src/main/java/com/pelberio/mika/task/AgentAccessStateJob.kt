package com.pelberio.mika.task

import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.settings.AppAccessStore

import kotlin.jvm.internal.Ref

/**
 * 收集 [AppAccessStore.state]：每次授权变化后若预览不再被允许（见 [executePreviewAllowed]），清掉 [_frames]。
 *
 * 与帧捕获一致：web 线跳过（见 [AgentDisplayFramesJob]）。
 * @param appAccess 授权状态源。
 * @param dispatcher 当前分发器；[accessGuard] 预览授权上下文。
 */
internal suspend fun AgentAccessStateJob(
    appAccess: AppAccessStore,
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    flow: TaskRun,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>
) {
    // Without this collection, revoking preview would leave the last bitmap in _frames until
    // another frame arrives.
    appAccess.state.collect(AgentAccessStateCollector(dispatcher, flow, accessGuard))
}
