package com.pelberio.mika.core.access

import com.pelberio.mika.settings.AppAccessStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AppAccessTest {
    private val dir = Files.createTempDirectory("access").toFile()

    /** A blocked app is refused and loses its share grant; others pass; unreadable settings refuse all. */
    @Test
    fun blockedAppIsRefused() {
        val store = AppAccessStore(File(dir, "access.json"))
        store.setShareAllowed("com.bank", true)
        store.setBlocked("com.bank", true)
        val reloaded = AppAccessStore(File(dir, "access.json")).current()
        assertEquals(AppAccessDenied.BLOCKED, reloaded.denial("com.bank")?.code)
        assertFalse(reloaded.canShare("com.bank"))
        assertNull(reloaded.denial("com.notes"))

        File(dir, "broken.json").writeText("{")
        val broken = AppAccessStore(File(dir, "broken.json")).current()
        assertEquals(AppAccessDenied.UNAVAILABLE, broken.denial("com.notes")?.code)
    }
}
