package com.pelberio.mika.task

import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.run.RunSpec

/** Runs the agent loop for this task, feeding it the run's inbox. */
internal suspend fun TaskRun.runAgent(loop: AgentLoop, spec: RunSpec): TaskState =
    loop.run(spec, inbox)
