package com.pelberio.mika.task

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneRecoveryTest {
    /** The phone's per-app sound modes. */
    private class Phone : AudioPort {
        val modes = mutableMapOf("com.music" to "allow", "com.video" to "allow")
        override fun mute(packageName: String): Boolean { modes[packageName] = "ignore"; return true }
        override fun mode(packageName: String): String? = modes[packageName]
        override fun setMode(packageName: String, mode: String): Boolean { modes[packageName] = mode; return true }
    }

    /** Apps a run muted before its process died get their sound back at the next connection; a live run's stay muted. */
    @Test
    fun aDeadRunsMutesAreRestoredAndALiveRunsAreKept() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val phone = Phone()
        AudioMute(phone, PhoneRecovery.of(context).marks("dead")).mute("com.music")
        AudioMute(phone, PhoneRecovery.of(context).marks("live")).mute("com.video")

        val next = PhoneRecovery.of(context)
        next.restoreLeft(phone, live = setOf("live"))
        assertEquals(mapOf("com.music" to "allow", "com.video" to "ignore"), phone.modes)

        next.restoreLeft(phone, live = emptySet())
        assertEquals("allow", phone.modes["com.video"])
    }
}
