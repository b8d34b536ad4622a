package com.pelberio.mika.ui.theme

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "night")
class AppearanceTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun pagesFollowTheThemeSettingAndSystemFollowsTheDevice() {
        val flags = FeatureFlags.get(ApplicationProvider.getApplicationContext())
        flags.setThemeMode(ThemeMode.Light)
        var dark: Boolean? = null
        rule.setContent { dark = appearanceDark() }
        rule.waitForIdle()
        assertEquals(false, dark)

        flags.setThemeMode(ThemeMode.System)
        rule.waitForIdle()
        assertEquals(true, dark)
    }
}
