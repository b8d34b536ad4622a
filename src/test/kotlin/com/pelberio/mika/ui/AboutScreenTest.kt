package com.pelberio.mika.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelberio.mika.Stubs
import com.pelberio.mika.about.UpdateChecker
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.ui.theme.MikaTheme
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AboutScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun checkingForUpdatesShowsTheNewerReleaseOfTheFeed() {
        val release = File.createTempFile("release", ".json").apply {
            writeText("""{"tag_name":"v1.2.0","body":"Faster plans","html_url":"http://127.0.0.1/r"}""")
            deleteOnExit()
        }
        System.setProperty("mika.releases.url", "http://127.0.0.1:${Stubs.port("stubs/releases/server.py", release.absolutePath)}/latest")
        initI18n(rule.activity.application)
        val checker = UpdateChecker(rule.activity.application, currentVersion = "1.0.0")
        rule.setContent {
            val update by checker.state.collectAsState()
            MikaTheme(dark = false) {
                AboutScreen("1.0.0", "6add34b", false, update, "", checker::checkInBackground, {}, {}, {})
            }
        }
        rule.onNodeWithText("Check for updates").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Version 1.2.0 is available").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Faster plans").assertExists()
    }
}
