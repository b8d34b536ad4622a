package com.pelberio.mika.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.i18n.initI18n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeptRowTest {
    init { initI18n(ApplicationProvider.getApplicationContext()) }

    @Test
    fun aTurnThatKeptAPageShowsItWhileHeldThenWhyItClosed() {
        val page = KeptPage(1, "c", "r1", "goal", "example.com", null, null, 0, 7_200_000)
        val kept = Exchange("goal", runId = "r1", keptPage = "example.com")
        assertNull(KeptRow.of(Exchange("goal", runId = "r1"), page))
        assertEquals(KeptRow.Live(page), KeptRow.of(kept, page))
        assertEquals(KeptRow.Closed(null), KeptRow.of(kept, page.copy(runId = "r2")))
        assertEquals(KeptRow.Closed("expired"), KeptRow.of(kept.copy(keptPageClosed = KeptPageClose.Expired.wire), page))

        assertEquals("The kept page closed after its time ran out.", KeptPageCopy.closedNote("expired"))
        assertEquals("2 min", KeptPageCopy.closesIn(61_000))
        assertEquals("1 h 30 min", KeptPageCopy.closesIn(90 * 60_000L))
    }
}
