package com.pelberio.mika.ui

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.chat.BehindTheGate
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.ui.theme.MikaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's chat (MikaApp.chat) over the task service. */
@RunWith(RobolectricTestRunner::class)
class ChatRunTest {
    @get:Rule val rule = createComposeRule()
    private val app: MikaApp = ApplicationProvider.getApplicationContext()
    private val ready = Prerequisites.Check(emptyList(), emptySet(), hasModel = true)

    private fun last() = app.chat.ui.value.exchanges.last()

    @Test
    fun sendingFromTheChatShowsTheExchangeAndWithoutALicenceTheRefusalTheServiceRecords() = BehindTheGate(app).use { gate ->
        rule.setContent {
            MikaTheme {
                ChatScreen(app.chat, ready, app.taskState.frames, app.tasks.webScreenOpen, true, {}, {}, {}, false, {},
                    { error("no evidence here") }, { _, _ -> }, app.voice, {})
            }
        }
        rule.onNodeWithTag("composer-input").performTextInput("Say hello")
        rule.onNodeWithTag("composer-send").performClick()
        rule.onNodeWithText("Say hello").assertExists()
        gate.deliver()
        gate.until({ app.chat.ui.value }) { last().status is ExchangeStatus.Failed }
        rule.onNodeWithTag("failure").assertTextEquals(tr(R.string.license_required_outcome))
        assertEquals(ComposerMode.Idle, app.chat.ui.value.composer)
    }

    @Test
    fun theStandInModelsReplyToARunBehindTheGateShowsInTheChatWithoutASourceButton() = BehindTheGate(app).use { gate ->
        rule.setContent {
            MikaTheme {
                ChatScreen(app.chat, ready, app.taskState.frames, app.tasks.webScreenOpen, true, {}, {}, {}, false, {},
                    { app.evidenceSourceFor(it) }, { _, _ -> }, app.voice, {})
            }
        }
        assertTrue(app.chat.send("Say hello", ready))
        gate.until { shadowStarted() }
        gate.takeStart()
        gate.until({ app.chat.ui.value }) { last().status is ExchangeStatus.Done }
        assertEquals("You said: Say hello", (last().status as ExchangeStatus.Done).text)
        assertEquals(ComposerMode.Idle, app.chat.ui.value.composer)
        // The answer read nothing, so it has no source to open.
        rule.onNodeWithText(tr(R.string.source_label)).assertDoesNotExist()
    }

    @Test
    fun aSteerTypedWhileBusyReachesTheRun() = BehindTheGate(app).use { gate ->
        assertTrue(app.chat.send("wait {\"seconds\": 30}", ready))
        gate.until { shadowStarted() }
        val run = gate.takeStart()
        gate.until { app.chat.ui.value.composer == ComposerMode.Busy && run.state.value is TaskState.Running }
        assertTrue(app.chat.send("Make it short", ready))
        gate.until { shadowStarted() }
        assertTrue(gate.takeStart() === run)
        val sent = last().steers.single()
        val taken = run.steers.value.single()
        assertEquals(sent.id to "Make it short", taken.id to taken.text)
        gate.until({ last().steers }) { last().steers.single().state == SteerState.Joined }
        run.cancel()
    }

    @Test
    fun aPhoneThatLostItsPairingShowsTheSetupLineUnderTheExchangesAndItOpensPhoneSetup() {
        var opened = false
        rule.setContent {
            MikaTheme {
                ChatScreen(app.chat, ready, app.taskState.frames, app.tasks.webScreenOpen, true, {}, {}, {}, true, { opened = true },
                    { error("no evidence here") }, { _, _ -> }, app.voice, {})
            }
        }
        // The line waits for the first exchange.
        rule.onNodeWithTag("phone-setup-open").assertDoesNotExist()
        assertTrue(app.chat.send("Say hello", ready))
        rule.onNodeWithText(tr(R.string.phone_setup_degraded_line)).assertExists()
        rule.onNodeWithTag("phone-setup-open").performClick()
        assertTrue(opened)
    }

    private fun shadowStarted() = org.robolectric.Shadows.shadowOf(app).peekNextStartedService() != null
}
