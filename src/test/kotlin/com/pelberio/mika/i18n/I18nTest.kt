package com.pelberio.mika.i18n

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class I18nTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun trPluralPicksTheFormByCount() {
        initI18n(app)
        assertEquals("1 step", trPlural(R.plurals.chat_steps_n, 1))
        assertEquals("5 steps", trPlural(R.plurals.chat_steps_n, 5))
    }

    /** Applies the saved language the way MainActivity does. */
    class LanguageActivity : ComponentActivity() {
        override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    @Test
    fun savedRightToLeftLanguageLaysTheScreenOutRightToLeft() {
        AppLanguage.set(app, AppLanguage.Arabic)
        initI18n(app)
        Robolectric.buildActivity(LanguageActivity::class.java).setup().get().setContent {
            MikaTheme(dark = false) { ListRow(title = tr(R.string.back), first = true) { MikaSwitch(true, null, Modifier.testTag("switch")) } }
        }
        val title = rule.onNodeWithText("Back").getUnclippedBoundsInRoot()
        val switch = rule.onNodeWithTag("switch").getUnclippedBoundsInRoot()
        assertTrue("trailing switch sits left of the title", switch.right <= title.left)
        assertEquals("ar", uiLocale().language)
    }
}
