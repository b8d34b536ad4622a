package com.pelberio.mika.core.shell

import java.security.SecureRandom

/**
 * The one-time secrets a phone helper must present to hand its binder over: a launch nonce for a
 * helper Mika just started (valid for [LAUNCH_TTL_MS] of uptime), a USB nonce baked into the USB
 * start script (issued at [elapsedRealtime]), and the resume nonce an accepted helper gets back to
 * hand over again to a restarted Mika. A launch nonce issued before a reboot (uptime went
 * backwards) is dropped.
 */
class HandoffNonces(
    private val store: NonceStore,
    private val elapsedRealtime: () -> Long,
    private val uptime: () -> Long,
) {
    private val random = SecureRandom()

    /** How often the stored slots were dropped as left over from before a reboot. */
    var resets = 0
        private set

    @Synchronized
    private fun slots(): NonceSlots {
        val s = store.load()
        if (s.launch != null && s.launchAt > uptime()) {
            resets++
            return s.copy(launch = null, launchAt = 0).also(store::save)
        }
        return s
    }

    private fun mint(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    @Synchronized
    fun issueLaunch(): String = mint().also { store.save(slots().copy(launch = it, launchAt = uptime())) }

    /** The USB script's nonce: the stored one, or a new one. */
    @Synchronized
    fun usbNonce(): String {
        val s = slots()
        return s.usb ?: mint().also { store.save(s.copy(usb = it, usbAt = elapsedRealtime())) }
    }

    @Synchronized
    fun clear() = store.save(NonceSlots(null, null, 0, null, 0))

    @Synchronized
    fun matches(nonce: String?): Boolean {
        if (nonce.isNullOrEmpty()) return false
        val s = slots()
        return nonce == s.resume || nonce == s.usb || (nonce == s.launch && uptime() - s.launchAt <= LAUNCH_TTL_MS)
    }

    /** Consumes [nonce] and returns the resume nonce for the helper's next handoff; null when it doesn't match. */
    @Synchronized
    fun accept(nonce: String?): String? {
        if (!matches(nonce)) return null
        val s = slots()
        val next = mint()
        store.save(
            s.copy(
                resume = next,
                launch = s.launch.takeIf { it != nonce },
                usb = s.usb.takeIf { it != nonce },
            ),
        )
        return next
    }

    private companion object {
        const val LAUNCH_TTL_MS = 60_000L
    }
}
