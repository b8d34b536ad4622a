package com.pelberio.mika.browser

import android.os.Looper
import android.webkit.WebView
import com.pelberio.mika.cap.web.WebTestApp
import com.pelberio.mika.ui.PageFrame
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = WebTestApp::class)
class UserBrowserTest {
    private fun until(check: () -> Boolean) {
        repeat(300) {
            if (check()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        fail("timed out")
    }

    @Test
    fun typedAddressesOpenAndOpenedPagesAreListedInRecentPages() {
        val app = RuntimeEnvironment.getApplication()
        val browser = UserBrowser.of(app)
        val frame = PageFrame(app, {}, {})
        val host = browser.newHost(app)
        browser.openHost(host)
        browser.setContainer(host, frame)

        assertNull(browser.submit("example.com"))
        val view = frame.getChildAt(0) as WebView
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        until { browser.recent.entries.value.isNotEmpty() }
        assertEquals("https://example.com", shadowOf(view).lastLoadedUrl)

        browser.submit("kotlin flow")
        until { browser.recent.entries.value.size == 2 }
        assertEquals(listOf(AddressInput.search("kotlin flow"), "https://example.com"), browser.recent.entries.value.map { it.url })
        assertEquals(AddressInput.search("kotlin flow"), browser.page.value?.url)

        browser.closePage()
        assertNull(browser.page.value)
        assertEquals(0, frame.childCount)
        browser.recent.clear()
        assertEquals(emptyList<RecentPage>(), browser.recent.entries.value)
    }
}
