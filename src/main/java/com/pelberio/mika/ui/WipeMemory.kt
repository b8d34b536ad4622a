package com.pelberio.mika.ui

import com.pelberio.mika.memory.MemoryRuntime

/** Wipe all stored memory. */
internal suspend fun MemoryRuntime.wipeMemory() {
    // Any failure from wipeAll propagates to the caller uncaught.
    wipeAll()
}
