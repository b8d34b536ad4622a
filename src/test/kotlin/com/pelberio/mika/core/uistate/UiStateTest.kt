package com.pelberio.mika.core.uistate

import com.pelberio.mika.cap.phone.shell.AppAudioKey
import com.pelberio.mika.core.tool.Until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UiStateTest {
    private fun el(name: String) = UiElement("e1", "text", name, null, listOf(0, 0, 10, 10), 5, 5)
    private fun snap(pkg: String, vararg names: String, windows: List<ScreenSnapshot.Window> = emptyList()) =
        ScreenSnapshot("s1", pkg, names.map(::el), 1080, 2400, windows)

    @Test
    fun gridPointsMapBackToThePixelsTheyCameFrom() {
        assertEquals(0, toPx(0, 1080))
        assertEquals(1079, toPx(999, 1080))
        for (n in listOf(1, 250, 500, 998)) assertEquals(n, normalize(toPx(n, 2400), 2400))
    }

    @Test
    fun aNewMarkReplacesTheOldOneAndKeysAreSortedByKeepOrClose() {
        val marks = AfterTaskMarks()
        assertNull(marks.mark("com.a", null, true, "music"))
        marks.mark("com.b", 10, false, "done")
        assertEquals(listOf("com.a"), marks.keepKeys())
        assertEquals(listOf("com.b@10"), marks.closeKeys())
        assertTrue(marks.mark("com.a", null, false, "stop")!!.keep)
        assertEquals(emptyList<String>(), marks.keepKeys())
        assertEquals("com.b" to 10, AppAudioKey.parse("com.b@10"))
        assertNull(AppAudioKey.parse("not a key"))
    }

    @Test
    fun untilHoldsOnAnAppearingNameAndANewOverlayIsASystemDialog() {
        val until = Until("Sent", "Sending", null, false, 1000)
        assertTrue(UntilWait.holds(until, snap("com.chat", "Message sent")))
        assertFalse(UntilWait.holds(Until(null, "Sending", null, false, 1000), snap("com.chat")))
        val overlay = ScreenSnapshot.Window(7, "system", "com.android.permission")
        assertEquals("system_dialog", UntilWait.unexpected(snap("com.chat"), snap("com.chat", windows = listOf(overlay)), until))
        assertNull(UntilWait.unexpected(snap("com.chat"), snap("com.chat", "Sent"), until))
    }
}
