package com.pelberio.mika.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.Stubs
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.license.LicenseStore
import com.pelberio.mika.ui.theme.MikaTheme
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aCodeTheServerRefusesIsReportedOnTheScreen() {
        initI18n(rule.activity.application)
        rule.setContent { MikaTheme(dark = false) { LicenseScreen(onBack = {}) } }
        rule.onNodeWithText("No license").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("ABCD-1234")
        rule.onNodeWithText("Activate").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("No such activation code.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theSettingsLicenceRowSaysNoLicenceIsActive() {
        initI18n(rule.activity.application)
        rule.setContent { MikaTheme(dark = false) { SettingsLicenseRow({}, LicenseStore.get(rule.activity).status.collectAsState()) } }
        rule.onNodeWithText("Not activated").assertExists()
    }

    @Test
    fun openSourcePageShowsTheAppLicenceAndTheLibraries() {
        initI18n(rule.activity.application)
        rule.setContent { MikaTheme(dark = false) { LicensesScreen(onBack = {}) } }
        rule.onNodeWithTag("license-text").assertExists()
        rule.onNodeWithText("Third-party software (${Licenses.ENTRIES.size - 1})").assertExists()
        rule.onNodeWithText("Bouncy Castle").assertExists()
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startLicenseServer() = Stubs.licenseServer()
    }
}
