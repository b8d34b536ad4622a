package com.pelberio.mika.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.Stubs
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.model.StandInLlm
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderPresets
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app as Android starts it: MikaApp and MainActivity from the manifest. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    @Test
    fun aFirstStartWalksFromTheWelcomePageThroughModelSetupToTheChat() = StandInLlm().use { llm ->
        TestKeyStore.install()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText(WelcomeCopy.TITLE).assertExists()
        rule.onNodeWithTag("welcome-continue").performClick()
        rule.onNodeWithText(ModelSetupCopy.TITLE).assertExists()
        rule.onNodeWithText(ProviderPresets.custom.label).performScrollTo().performClick()
        rule.onNodeWithTag("setup-base-url").performTextReplacement("${llm.base}/v1")
        rule.onNodeWithTag("setup-api-key").performTextReplacement("sk-stand-in")
        rule.onNodeWithTag("setup-test").performScrollTo().performClick()
        // The stand-in lists its models and passes the tool probe; its chat model becomes the main model.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("stub-chat", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("setup-next").performClick()
        // The phone step follows (this host has no wireless debugging), then the chat.
        rule.onNodeWithTag("setup-got-it").performClick()
        rule.onNodeWithContentDescription(tr(R.string.chat_menu)).assertIsDisplayed()
        Unit
    }

    @Test
    fun eachDrawerEntryOpensItsPageAndBackReturnsToTheChatWithTheDrawerOpen() {
        OnboardingState(app).markModelSetupDone()
        PhoneServices.of(app).setupPrompt.markGuideSeen()
        val start = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithContentDescription(tr(R.string.chat_menu)).performClick()
        for ((entry, title) in listOf(
            R.string.drawer_plans to R.string.drawer_plans,
            R.string.memory_and_skills to R.string.settings_memory_data,
            R.string.drawer_browser to R.string.drawer_browser,
            R.string.settings_title to R.string.settings_title,
            R.string.settings_about to R.string.settings_about,
        )) {
            rule.onNodeWithText(tr(entry)).performClick()
            rule.onNodeWithTag("drawer").assertDoesNotExist()
            // Memory builds its model off the main thread before it shows.
            rule.waitUntil(5_000) { rule.onAllNodesWithText(tr(title)).fetchSemanticsNodes().isNotEmpty() }
            start.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithTag("drawer").assertIsDisplayed()
        }
    }

    @Test
    fun aSuoyiLinkWithACodeToastsTheLicenceServersRefusal() {
        Stubs.licenseServer()
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("suoyi://redeem?code=ABCD-EFGH"))).setup()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.getLatestToast() != null) return@repeat
            Thread.sleep(50)
        }
        assertEquals(tr(R.string.license_toast_failed), ShadowToast.getTextOfLatestToast())
    }
}
