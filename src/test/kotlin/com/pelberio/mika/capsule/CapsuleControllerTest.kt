package com.pelberio.mika.capsule

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.chat.BehindTheGate
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.FeatureFlags
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The capsule as the app runs it: MikaApp's controller over a task service run, on the accessibility overlay. */
@RunWith(RobolectricTestRunner::class)
class CapsuleControllerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: MikaApp = ApplicationProvider.getApplicationContext()
    private val a11y = Robolectric.buildService(ScreenAccessibility::class.java).create()

    @Before fun connect() {
        FeatureFlags.get(app).setCapsuleMode(CapsuleMode.DuringTasks)
        ScreenAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y.get())
    }

    /** Without the service the capsule closes its windows, so none is left for the next test. */
    @After fun disconnect() {
        a11y.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the capsule (a ball, or a pill when it asks for the user); the card opens once no second tap can follow. */
    private fun tapCapsule(tag: String = "capsule-ball") {
        rule.onNodeWithTag(tag).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun aRunOnItsScreenShowsTheCapsuleWhoseCardShowsItsStepsAndScreenAndStopsTheRun() = BehindTheGate(app).use { gate ->
        val run = gate.start("wait {\"seconds\": 30}", app.conversations.newConversation())
        // The agent screen's frame, as the run's display would give it.
        run._frames.value = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888)
        gate.until { app.capsule.showing.value && (run.state.value as? TaskState.Running)?.step == 1 }
        tapCapsule()
        rule.onNodeWithTag("capsule-steps").assert(hasAnyDescendant(hasText(CapsuleCards.status(CapsuleKind.Running))))
        rule.onNodeWithTag("capsule-preview").assertExists()
        rule.onNodeWithTag("capsule-stop").performClick()
        gate.deliver()
        gate.until { run.state.value is TaskState.Terminal }
        assertEquals(TaskState.Cancelled, run.state.value)
    }

    @Test
    fun aQuestionOnTheCardIsAnsweredAndHidingTurnsTheCapsuleOff() = BehindTheGate(app).use { gate ->
        val run = gate.start("ask_user {\"question\": \"Which size?\", \"options\": [\"Small\", \"Large\"]}", app.conversations.newConversation())
        gate.until { app.capsule.showing.value && run.state.value is TaskState.WaitingInput }
        tapCapsule("capsule")
        rule.onNodeWithText("Which size?").assertExists()
        rule.onNodeWithText("Large").performClick()
        gate.deliver()
        gate.until({ run.state.value }) { run.state.value is TaskState.Terminal }
        assertTrue(run.state.value.toString(), run.state.value is TaskState.Succeeded)
        rule.onNodeWithContentDescription(tr(R.string.capsule_hide)).performClick()
        gate.until { !app.capsule.showing.value }
        assertEquals(CapsuleMode.Off, FeatureFlags.get(app).capsuleMode())
        assertFalse(app.capsule.showing.value)
    }
}
