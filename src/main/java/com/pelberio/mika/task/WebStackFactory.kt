/*
 * Builds the web stack for the current task, sized to the display and given a per-conversation
 * sandbox workspace.
 */
package com.pelberio.mika.task

import android.util.DisplayMetrics
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.web.WebStack

// 建浏览管线。
internal class WebStackFactory(
    private val taskRun: TaskRun,
    private val metrics: DisplayMetrics,
) {
    suspend operator fun invoke(): WebStack {
        val context = taskRun.service
        val key  = taskRun.key
        // Read once here as plain ints, so later changes to metrics do not reach this stack.
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val density = metrics.densityDpi
        val dirs = SandboxDirs(taskRun.service)
        val conversationId = taskRun.conversationId
        // Only the workspace directory depends on the conversation id; gate and tree do not take
        // it.
        val workspace = WebStack.Workspace(dirs.workspace(conversationId), dirs.gate, dirs.tree)
        return WebStack.create(context, key, width, height, density, workspace = workspace)
    }
}
