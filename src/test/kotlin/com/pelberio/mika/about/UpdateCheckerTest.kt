package com.pelberio.mika.about

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.Stubs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckerTest {

    private fun checkOnce(current: String): UpdateState {
        val checker = UpdateChecker(ApplicationProvider.getApplicationContext(), currentVersion = current)
        checker.checkInBackground()
        val deadline = System.currentTimeMillis() + 10_000
        while (checker.state.value.manualRounds == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return checker.state.value
    }

    @Test
    fun aNewerReleaseFromTheFeedIsOfferedAndAnOlderOneIsNot() {
        release.writeText(
            """{"tag_name":"v1.2.0","name":"","body":" Faster plans ","published_at":"2026-12-01T10:00:00Z",
               "html_url":"http://127.0.0.1/r/v1.2.0","assets":[
               {"name":"mika-1.2.0.apk","browser_download_url":"http://127.0.0.1/u.apk","size":"12"}]}""",
        )
        val found = checkOnce("1.0.0")
        assertEquals(CheckStatus.Idle, found.status)
        assertEquals(ReleaseInfo("1.2.0", "1.2.0", "Faster plans", "2026-12-01", "http://127.0.0.1/r/v1.2.0",
            "http://127.0.0.1/u.apk", 12L, null), found.update)
        assertNull(checkOnce("1.10.0").update)
        assertEquals("1.2.0", checkOnce("1.10.0").latest?.version)

        release.delete()
        val failed = checkOnce("1.0.0")
        assertEquals(CheckStatus.Failed, failed.status)
        assertEquals("1.2.0", failed.update?.version)
    }

    companion object {
        private val release = File.createTempFile("release", ".json").apply { deleteOnExit() }
        @BeforeClass @JvmStatic
        fun startReleaseServer() {
            val port = Stubs.port("stubs/releases/server.py", release.absolutePath)
            System.setProperty("mika.releases.url", "http://127.0.0.1:$port/releases/latest")
        }
    }
}
