package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.guard.OffScreenGuard
import com.pelberio.mika.core.tool.AgentTool

/** The run's command sandbox: the sandbox tools over [port], with one [SandboxGuard] for the task. */
class SandboxCapability(val port: SandboxPort) : Capability {
    private val guard = SandboxGuard()

    override val id: String = SANDBOX

    override fun tools(): List<AgentTool> = SandboxGroup.tools

    override fun status(): CapabilityStatus = when (val s = port.status()) {
        is SandboxStatus.Broken -> CapabilityStatus.Degraded(s.reason)
        is SandboxStatus.Unsupported -> CapabilityStatus.Degraded(s.reason)
        else -> CapabilityStatus.Available
    }

    override fun guard(): OffScreenGuard = guard
}
