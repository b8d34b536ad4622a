package com.pelberio.mika.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelberio.mika.Stubs
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.ui.theme.MikaTheme
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateDownloadTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun theInstallerIsOfferedOnlyWhenSizeAndDigestMatch() {
        initI18n(rule.activity.application)
        val apk = File.createTempFile("apk", ".bin").apply { writeText("installer bytes"); deleteOnExit() }
        val url = "http://127.0.0.1:${Stubs.port("stubs/releases/server.py", apk.absolutePath)}/a.apk"
        val digest = "sha256:" + MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val good = ReleaseInfo("9.0.0", "9.0.0", "", null, url, url, apk.length(), digest)
        val release = mutableStateOf(good.copy(version = "9.0.1", apkDigest = "sha256:00"))
        rule.setContent { MikaTheme(dark = false) { UpdateDownloadControls(release.value) } }

        rule.onNodeWithText("Download").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("The download failed. Try again.").fetchSemanticsNodes().isNotEmpty() }

        release.value = good
        rule.onNodeWithText("Download").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Install").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Install").performClick()
        val install = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://ink.suoyi.assistant.updates/updates/mika-9.0.0.apk", install.data.toString())
    }
}
