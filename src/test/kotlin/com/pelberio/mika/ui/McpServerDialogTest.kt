package com.pelberio.mika.ui

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelberio.mika.Stubs
import com.pelberio.mika.settings.AesGcmKeyCipher
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.theme.MikaTheme
import javax.crypto.KeyGenerator
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class McpServerDialogTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aLocalServerIsAddedThroughTheDialogWhoseLowerRowsScrollIntoReach() {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val store = McpServerStore(rule.activity.getSharedPreferences("mcp_dialog", Context.MODE_PRIVATE), AesGcmKeyCipher { key })
        rule.setContent { MikaTheme(dark = false) { McpServersScreen(store, onBack = {}) } }
        rule.onNodeWithText("Add server").performClick()
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("calc")
        rule.onNode(hasSetTextAction() and hasText("URL")).performTextReplacement("http://127.0.0.1:${Stubs.port("stubs/mcp/server.py")}/mcp")
        // The dialog is taller than the screen: "Allow local network addresses" lies below its fold.
        rule.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Test all").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Status: ok").fetchSemanticsNodes().isNotEmpty() }
    }
}
