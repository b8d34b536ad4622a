package com.pelberio.mika.selfcheck

import android.app.Application
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.R
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.i18n.tr
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

/** The self-check's test page shows what the self-check looks for, in the words it matches. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SelfCheckTargetActivityTest {
    init { initI18n(ApplicationProvider.getApplicationContext()) }

    private fun numbered(id: Int) = SelfCheckText.Numbered(tr(id, 987654321), "987654321")

    @Test
    fun theButtonCountsTapsTheTickerRunsAndFinishAllClosesThePage() {
        val page = Robolectric.buildActivity(SelfCheckTargetActivity::class.java).setup().get()
        val taps = page.findViewById<TextView>(R.id.selfcheck_count)
        val tick = page.findViewById<TextView>(R.id.selfcheck_tick)
        assertTrue(numbered(R.string.selfcheck_target_taps).matches(taps.text.toString()))
        page.findViewById<Button>(R.id.selfcheck_button).performClick()
        assertEquals(tr(R.string.selfcheck_target_taps, 1), taps.text.toString())

        val before = tick.text.toString()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(numbered(R.string.selfcheck_target_tick).matches(tick.text.toString()))
        assertFalse(before == tick.text.toString())

        SelfCheckTargetActivity.finishAll()
        assertTrue(page.isFinishing)
    }
}
