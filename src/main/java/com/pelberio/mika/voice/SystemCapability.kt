package com.pelberio.mika.voice

/** What the device's system recognizer offers; [silent] marks one that exists but has not answered. */
data class SystemCapability(val available: Boolean, val onDevice: Boolean, val silent: Boolean = false) {
    val usable: Boolean get() = available && !silent
}
