package com.pelberio.mika.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.BehindTheGate
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.ui.theme.MikaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    @Test
    fun theScreensPageListsARunningTaskAndOpensItsConversation() = BehindTheGate(app).use { gate ->
        val cid = app.conversations.newConversation()
        val run = gate.start("wait {\"seconds\": 30}", cid)
        var opened: String? = null
        rule.setContent { MikaTheme { ScreensScreen(app.taskState, {}) { opened = it } } }
        gate.until { run.state.value is TaskState.Running }
        rule.onNodeWithText(ScreensCopy.state(run.state.value)).assertExists()
        rule.onNodeWithText("wait {\"seconds\": 30}").performClick()
        assertEquals(cid, opened)
        run.cancel()
    }
}
