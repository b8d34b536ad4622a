package com.pelberio.mika.cap.web

import android.app.Application
import com.pelberio.mika.cap.web.cdp.WebDevtools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The application as the web code finds it, with DevTools off. */
class WebTestApp : Application(), WebOwner {
    override val webDevtools = WebDevtools(null).apply { forceRoute = WebDevtools.Route.None }
    override val pageKeeper = PageKeeper(KeptPageSlot<Any>(System::currentTimeMillis, {}))
}

@RunWith(RobolectricTestRunner::class)
@Config(application = WebTestApp::class)
class WebTabPoolTest {
    @Test
    fun aTaskOpensSwitchesAndClosesItsTabsAndKeepsOneAtTheEnd() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val host = WebHost(app, 400, 800, 160)
        val pool = WebTabPool(app, host)

        val first = pool.open("task", "https://example.org/")
        assertEquals("https://example.org/", shadowOf(first.view).lastLoadedUrl)
        val second = pool.open("task", null)
        val background = pool.openTab("task")
        val other = pool.open("other", null)
        assertEquals(listOf(first, second, background), pool.tabs("task"))
        assertSame(second, pool.current("task"))

        assertSame(first, pool.switchTo("task", first.id))
        assertEquals(null, pool.switchTo("task", other.id))
        pool.closeTab(first)
        assertTrue(first.destroyed)
        assertEquals(null, pool.current("task"))

        val kept = pool.closeKeeping("task", second.id)
        assertSame(second, kept)
        assertFalse(second.destroyed)
        assertTrue(background.destroyed)
        assertEquals(emptyList<WebTab>(), pool.tabs("task"))
        assertSame(other, pool.current("other"))
        pool.close()
        host.close()
    }
}
