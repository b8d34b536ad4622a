package com.pelberio.mika.task

import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.cap.sandbox.SandboxPort
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.child.ChildAgentRunner
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher

/**
 * The child runs of a task's spawn_agent calls: each an agent loop on the task's [model] with the
 * reading tools of the capabilities its spec targets (web and sandbox). Their phases go on the
 * task's [record].
 */
internal fun childRunner(model: ChatModel, capabilities: List<Capability>, sandbox: SandboxPort?, record: RunSink?) =
    ChildAgentRunner({ spec ->
        val targets = capabilities.filter { it.id in spec.targetSet }
        val reads = targets.flatMap { it.tools() }.filter { it.risk == Risk.Read }
        AgentLoop(model, ToolDispatcher(reads, ToolConfig(runSpec = spec, capabilities = targets, sandboxRunner = sandbox)))
    }, { child -> record?.event(RunEvent.State(child.at, "child_run", "${child.id.value} ${child.phase.name}")) })
