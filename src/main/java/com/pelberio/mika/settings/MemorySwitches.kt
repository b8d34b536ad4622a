package com.pelberio.mika.settings

/** The user's memory switches. */
data class MemorySwitches(val useMemory: Boolean, val autoRemember: Boolean, val learnSkills: Boolean)
