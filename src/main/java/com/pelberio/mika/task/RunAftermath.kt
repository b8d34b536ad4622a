package com.pelberio.mika.task

import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.memory.Utterances
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.tool.ToolIndex

/**
 * What a delivered run leaves for learning from it: how it ended, what the user said, the
 * memories already [saved] and [usedMemory] during it, its tools, and its recorded [events].
 */
class RunAftermath(
    val conversationId: String,
    val runId: String?,
    val goal: String,
    val origin: RunOrigin,
    val end: TaskState,
    val outcome: RunOutcome,
    val utterances: Utterances,
    val saved: List<Change>,
    val usedMemory: List<String>,
    val tools: ToolIndex,
    val toolNames: Set<String>,
    /** The guides the run could read; null when it had none, and no app notes are drafted. */
    val knowledge: GuideCatalog?,
    val events: suspend () -> List<RunEvent>,
)
