package com.pelberio.mika.ui.components

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComponentsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun groupOfRowsShowsResourceTextAndReactsToClicks() {
        var refreshed = 0
        var on by mutableStateOf(false)
        rule.setContent {
            MikaTheme(dark = false) {
                GroupCard {
                    ListRow(MikaIcons.refresh, stringResource(R.string.refresh), first = true, onClick = { refreshed++ })
                    ListRow(title = stringResource(R.string.back)) { MikaSwitch(on, { on = it }, Modifier.testTag("switch")) }
                }
                MikaButton(stringResource(R.string.done), { refreshed += 10 }, kind = ButtonKind.Tonal)
            }
        }
        rule.onNodeWithText("Refresh").performClick()
        rule.onNodeWithText("Done").performClick()
        assertEquals(11, refreshed)
        rule.onNodeWithTag("switch").assertIsOff().performClick().assertIsOn()
    }
}
