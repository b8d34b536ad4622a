package com.pelberio.mika.core.memory

/** What happened to a memory during a run. */
enum class NoteKind { Saved, Updated, Pending }

/** A memory change shown under a turn: undoable while [undoToken] is set, awaiting approval while [pendingId] is. */
data class MemoryNote(
    val kind: NoteKind,
    val memoryId: String,
    val undoToken: String? = null,
    val pendingId: String? = null,
)
