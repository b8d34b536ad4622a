package com.pelberio.mika.task

import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.access.AppAccessState
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** [AgentAccessStateJob] 的下游收集器：预览不再被允许时清掉 [_frames]。 */
internal suspend fun AgentAccessStateCollector(
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    flow: TaskRun,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>
): FlowCollector<AppAccessState> = FlowCollector { state ->
    if (dispatcher.element?.surface == "web") return@FlowCollector
    // This only clears and never restores: an allowed state leaves the value alone, and the next
    // frame refills it.
    if (!executePreviewAllowed(accessGuard)) flow._frames.value = null
}

/**
 * Whether the agent's screen may be shown in previews: App Access lets the app in front (and not
 * Mika's own protected screens) be seen. Without a guard there is nothing to hide.
 */
internal suspend fun executePreviewAllowed(accessGuard: Ref.ObjectRef<AppAccessScreenPort?>): Boolean {
    val guard = accessGuard.element ?: return true
    return try {
        guard.checkAppAccess()
        true
    } catch (_: AppAccessDenied) {
        false
    }
}
