package com.pelberio.mika.browser

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.i18n.initI18n
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StartPageTest {
    init { initI18n(ApplicationProvider.getApplicationContext()) }

    private val dir: File = Files.createTempDirectory("browser").toFile()

    @Test
    fun openedPagesAreListedNewestFirstAndClearingEmptiesThem() {
        var now = 1_000L
        val file = File(dir, "recent.json")
        val pages = RecentPages(file) { now }
        pages.add("https://example.com/a", "A")
        now = 2_000L
        pages.add("https://example.org/b", "B")
        now = 3_000L
        pages.add("https://example.com/a", "A again")
        assertEquals(listOf("A again" to 3_000L, "B" to 2_000L), RecentPages(file).entries.value.map { it.title to it.openedAtMs })

        pages.clear()
        assertEquals(emptyList<RecentPage>(), pages.entries.value)
        assertEquals(emptyList<RecentPage>(), RecentPages(file).entries.value)
    }

    @Test
    fun startPageRowsSuggestionsAndAges() {
        val pages = listOf(
            RecentPage(AddressInput.search("cheap flights"), "cheap flights - Search", 5L),
            RecentPage("https://www.example.com/news", "", 4L),
        )
        val rows = StartPageModel.recentRows(pages) { host -> "Site $host" }
        assertEquals(
            listOf(
                RecentItem("cheap flights", "", pages[0].url, "www.bing.com", search = true, openedAtMs = 5L),
                RecentItem(pages[1].url, "Site www.example.com", pages[1].url, "www.example.com", search = false, openedAtMs = 4L),
            ),
            rows,
        )

        val offered = StartPageModel.suggestions("example.com", rows)
        assertEquals(listOf("https://example.com", AddressInput.search("example.com"), pages[1].url), offered.map { it.url })
        assertEquals(listOf(false, true, false), offered.map { it.search })
        assertEquals(listOf(true), StartPageModel.suggestions("weather", rows).map { it.search })

        val hour = 3_600_000L
        assertEquals("Just now", StartPageModel.relativeTime(10 * hour, 10 * hour + 30_000))
        assertEquals("5 min ago", StartPageModel.relativeTime(10 * hour, 10 * hour + 5 * 60_000))
        assertEquals("3 h ago", StartPageModel.relativeTime(10 * hour, 13 * hour))
        assertEquals("Yesterday", StartPageModel.relativeTime(10 * hour, 40 * hour))
    }

    @Test
    fun siteFacesAreNamedAfterTheirDomainAndShowSavedIcons() {
        val looks = SiteLooks(File(dir, "icons"))
        val plain = SiteLooks.faceOf("m.youtube.com", looks.entries.value, looks::iconFile)
        assertEquals(listOf("Youtube", "Y"), listOf(plain.name, plain.initial))
        assertNull(plain.icon)

        looks.saveIcon("m.youtube.com", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val shown = SiteLooks.faceOf("m.youtube.com", looks.entries.value, looks::iconFile)
        assertEquals(File(dir, "icons/m.youtube.com.png"), shown.icon)
        assertTrue(shown.iconAtMs > 0)
        assertEquals(plain.color, shown.color)
        assertEquals(setOf("m.youtube.com"), SiteLooks(File(dir, "icons")).entries.value.keys)
    }
}
