package com.pelberio.mika.memory

import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.skills.SkillNote

/** What learning after run [runId] of [conversationId] saved, used and drafted, shown under its turn. */
data class RunNotes(
    val conversationId: String,
    val runId: String,
    val memoryNotes: List<MemoryNote>,
    val usedMemory: List<String>,
    val skillNotes: List<SkillNote>,
)
