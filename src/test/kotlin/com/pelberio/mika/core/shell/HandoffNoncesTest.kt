package com.pelberio.mika.core.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HandoffNoncesTest {
    private var slots = NonceSlots(null, null, 0, null, 0)
    private val store = object : NonceStore {
        override fun load() = slots
        override fun save(slots: NonceSlots) { this@HandoffNoncesTest.slots = slots }
    }
    private var uptime = 1_000L
    private val nonces = HandoffNonces(store, { 5_000L }, { uptime })

    @Test
    fun aLaunchNonceIsTakenOnceAndGivesTheNextHandoffItsNonce() {
        val launch = nonces.issueLaunch()
        val next = nonces.accept(launch)
        assertNotNull(next)
        assertNull(nonces.accept(launch))
        assertTrue(nonces.matches(next))
        assertFalse(nonces.matches(null))
    }

    @Test
    fun aLaunchNonceExpiresAndOneFromBeforeARebootIsDropped() {
        val late = nonces.issueLaunch()
        uptime += 61_000
        assertFalse(nonces.matches(late))
        val beforeReboot = nonces.issueLaunch()
        uptime = 10
        assertFalse(nonces.matches(beforeReboot))
        assertEquals(1, nonces.resets)
    }
}
