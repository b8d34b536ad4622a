package com.pelberio.mika.core.shell

/** What a helper reported about restoring itself after reboots (0 = never). */
data class HelperRestoreReport(val lastRestoredAtMs: Long, val recent: Int, val gaveUpAtMs: Long)

/** The stored handoff nonces and when the launch and USB ones were issued. */
data class NonceSlots(val resume: String?, val launch: String?, val launchAt: Long, val usb: String?, val usbAt: Long)

interface NonceStore {
    fun load(): NonceSlots
    fun save(slots: NonceSlots)
}
