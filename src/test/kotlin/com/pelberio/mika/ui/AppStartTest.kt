package com.pelberio.mika.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelberio.mika.R
import com.pelberio.mika.Stubs
import com.pelberio.mika.i18n.tr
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
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aFirstStartShowsTheWelcomePageAndContinuesToTheModelSetup() {
        rule.onNodeWithText(WelcomeCopy.TITLE).assertExists()
        rule.onNodeWithTag("welcome-continue").performClick()
        rule.onNodeWithText(ModelSetupCopy.TITLE).assertExists()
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
