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

/** The note as shown under its turn: the memory's text, empty once the memory is gone. */
fun MemoryNote.text(item: MemoryItem?): String = item?.content.orEmpty()
