package com.pelberio.mika.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.core.userscreen.UserScreenStore
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScreenMessageTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aSharedScreenShowsAboveTheWordsAndAScreenOfABlockedAppOnlyItsNotice() {
        initI18n(rule.activity.application)
        val store = UserScreenStore.shared(rule.activity)
        val maps = runBlocking {
            store.save("c1", CapturedScreen(ByteArray(0), UserScreen(null, "Maps", "com.maps", 0, false, listOf(UserScreen.Line(1, 2, "Café Nord"))), listOf("com.maps")))
        }
        val bank = runBlocking { store.save("c1", CapturedScreen(ByteArray(0), UserScreen(null, "Bank", "com.bank", 0, true, emptyList()), listOf("com.bank"))) }
        rule.setContent {
            MikaTheme {
                Column {
                    UserMessage("c1", UserScreenMessage.compose(maps.id, "which café is this?"), 200.dp) { Text(it) }
                    UserMessage("c1", UserScreenMessage.compose(bank.id, ""), 200.dp) { Text(it) }
                }
            }
        }
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasTestTag("screen-blocked")).fetchSemanticsNodes().isNotEmpty() }
        // each message loads its screen on its own: the Maps one shows the generic tag until it has loaded
        rule.waitUntil(5_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasTestTag("screen-tag") and androidx.compose.ui.test.hasText("Screen of Maps"), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithTag("screen-tag", useUnmergedTree = true).assertTextEquals("Screen of Maps")
        rule.onNodeWithText("which café is this?").assertExists()
    }
}
