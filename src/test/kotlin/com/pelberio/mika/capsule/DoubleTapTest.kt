package com.pelberio.mika.capsule

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DoubleTapTest {
    @Test
    fun aSecondTapNearbyInTimeIsADoubleOtherwiseTheFirstSettles() {
        val taps = DoubleTap(timeoutMs = 300, slop = 10)
        assertEquals(DoubleTap.Tap.First, taps.tap(1000, 50f, 50f, 1))
        assertEquals(DoubleTap.Tap.Double, taps.tap(1200, 55f, 52f, 1))
        assertFalse(taps.settle(2000))

        assertEquals(DoubleTap.Tap.First, taps.tap(3000, 50f, 50f, 1))
        // Too far away, then too late: each starts over as a first tap.
        assertEquals(DoubleTap.Tap.First, taps.tap(3100, 90f, 50f, 1))
        assertEquals(DoubleTap.Tap.First, taps.tap(3500, 90f, 50f, 1))
        assertFalse(taps.settle(3700))
        assertTrue(taps.settle(3800))
        assertFalse(taps.settle(3900))
    }
}
