package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolContext

/**
 * A tool of the off-screen sandbox group. One gate decides its whole group: the
 * sandbox capability.
 */
interface SandboxTool : AgentTool {
    /**
     * Fixed to the group key, so one capability gate switches every sandbox tool on or off
     * together.
     */
    override val capability: String get() = SANDBOX

    /** Usable when the context has a sandbox runner. */
    override fun available(ctx: ToolContext): Boolean = ctx.sandboxRunner != null

    /** Offered to the model only while the sandbox is available. */
    override fun offered(ctx: ToolContext): Boolean = sandboxAvailable(ctx)

    override val offScreen: Boolean get() = true
}
