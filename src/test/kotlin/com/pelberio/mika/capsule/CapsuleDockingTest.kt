package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.OverlayArea
import org.junit.Assert.assertEquals
import org.junit.Test

class CapsuleDockingTest {
    private val screen = OverlayArea(width = 1080, height = 2400, insetTop = 80, insetBottom = 120)
    private val area = DockArea.of(screen, edgeMargin = 30, topGap = 20, room = 20)

    @Test
    fun theAreaKeepsClearOfBarsEdgesAndKeyboard() {
        assertEquals(DockArea(top = 80, bottom = 2280, left = 10, right = 1070, edgeLeft = -20, edgeRight = 1100, width = 1080), area)
        assertEquals(1500, area.above(imeTop = 1500, gap = 20, room = 20).bottom)
        assertEquals(area, area.above(null, 20, 20))
    }

    @Test
    fun aReleasedCapsuleDocksToTheNearerSideAndKeepsItsHeight() {
        val dock = CapsuleDocking.release(x = 200, y = 1180, w = 100, h = 100, area = area)
        assertEquals(DockSide.Left, dock.side)
        assertEquals(1180, CapsuleDocking.y(dock.fraction, area, 100))
        assertEquals(DockSide.Right, CapsuleDocking.release(700, 1180, 100, 100, area).side)
    }

    @Test
    fun aDraggedCardComesBackWhereItWasLetGoAndStaysAboveTheKeyboard() {
        val full = CardDocking.maxHeight(screen.height, area, 20) + 40
        val y = CardDocking.dragY(startY = 300, dy = 200f, base = area, area = area, full = full, h = full)
        val fraction = CardDocking.release(y, area, full)
        assertEquals(500, CardDocking.y(fraction, area, area, full, full))

        val typing = area.above(1400, 20, 20)
        val h = 1000
        assertEquals(typing.bottom - h, CardDocking.y(1f, area, typing, full, h))
    }
}
