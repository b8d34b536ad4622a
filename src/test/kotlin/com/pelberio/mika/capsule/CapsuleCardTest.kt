package com.pelberio.mika.capsule

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.width
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.takeover.Takeover
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.ui.theme.MikaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CapsuleCardTest {
    @get:Rule val rule = createComposeRule()

    init { initI18n(ApplicationProvider.getApplicationContext()) }

    /** Records each call as "name:args". */
    private class Recorder : CardActions {
        val calls = mutableListOf<String>()
        override fun collapse() { calls += "collapse" }
        override fun stop(runKey: String) { calls += "stop:$runKey" }
        override fun takeOver(runKey: String) { calls += "takeOver:$runKey" }
        override fun resume(runKey: String) { calls += "resume:$runKey" }
        override fun answer(runKey: String, text: String) { calls += "answer:$runKey:$text" }
        override fun approve(runKey: String, requestKey: Int) { calls += "approve:$runKey:$requestKey" }
        override fun decline(runKey: String, requestKey: Int) { calls += "decline:$runKey:$requestKey" }
        override fun openMika(conversationId: String) { calls += "openMika:$conversationId" }
        override fun zoom(on: Boolean) {}
        override fun openInput() { calls += "openInput" }
        override fun draft(text: String) {}
        override fun send() {}
        override fun freshChat(fresh: Boolean) {}
        override fun loadEarlier() { calls += "loadEarlier" }
        override fun captureScreen() {}
        override fun dropScreen() {}
        override fun closeKeptPage() { calls += "closeKeptPage" }
    }

    @Test
    fun aQuestionIsAnsweredAConfirmationApprovedAndARunStoppedFromTheCard() {
        val actions = Recorder()
        rule.setContent {
            MikaTheme {
                Pinned(CardContent.Question("Which size?", listOf("Small", "Large")), "run-1", actions)
                Pinned(CardContent.Confirm("Pay 5 €", "To the shop", 7), "run-2", actions)
                StopKey { actions.stop("run-3") }
            }
        }
        rule.onNodeWithText("Large").performClick()
        rule.onNodeWithText("Approve").performClick()
        rule.onNodeWithTag("capsule-stop").performClick()
        assertEquals(listOf("answer:run-1:Large", "approve:run-2:7", "stop:run-3"), actions.calls)
    }

    @Test
    fun theThreadOffersEarlierTurnsAndOpensTheConversation() {
        val actions = Recorder()
        val thread = ChatThread(listOf(ThreadItem("Find a cafe", "Cafe Blue is open", emptyList())), earlier = true)
        rule.setContent { MikaTheme { ThreadList(thread, "c1", actions, null) } }
        rule.onNodeWithText("Show earlier").performClick()
        rule.onNodeWithText("Cafe Blue is open").performClick()
        assertEquals(listOf("loadEarlier", "openMika:c1"), actions.calls)
    }

    @Test
    fun aWorkingRunsCardShowsItsStepsStopsTheRunAndTakesAMessage() {
        val actions = Recorder()
        val run = CardRun(
            CapsuleRun("run-1", "c1", TaskState.Running(2, "Searching"), Takeover.Stage.None, "Book a table", null, "r1", onScreen = true),
            CapsuleKind.Running, "Searching", 0, 0,
        )
        val view = CardView.Detail(run, CardContent.Working(listOf("Opened the app", "Searching")))
        rule.setContent {
            MikaTheme { CapsuleCard(view, null, false, actions, { null }, CardInputUi(), null, Dp.Unspecified) {} }
        }
        rule.onNodeWithText("Opened the app").assertExists()
        rule.onNodeWithTag("capsule-stop").performClick()
        rule.onNodeWithText(CapsuleCards.HINT_STEER).performClick()
        assertEquals(listOf("stop:run-1", "openInput"), actions.calls)
    }

    @Test
    fun aKeptPagesCardClosesThePage() {
        val actions = Recorder()
        val page = KeptPage(1, "c1", "r1", "Check the order", "shop.example", null, null, 0, 0)
        rule.setContent {
            MikaTheme { CapsuleCard(CardView.Kept(page), null, false, actions, { null }, CardInputUi(), null, Dp.Unspecified) {} }
        }
        rule.onNodeWithText("Close page").performClick()
        assertEquals(listOf("closeKeptPage"), actions.calls)
    }

    @Test
    fun aPillWhoseTextShortensNarrowsOnceItsMorphEnds() {
        var view by mutableStateOf(CapsuleView.Shown(CapsuleKind.Running, "Reading the whole order page", null, 1, 0, true, 1, "run-1", 0))
        rule.setContent { MikaTheme { CapsuleContent(view, {}, {}, {}) } }
        // A step that keeps the pill's width, then a shorter text.
        view = view.copy(detail = "Step 2")
        rule.waitForIdle()
        val wide = rule.onNodeWithTag("capsule").getBoundsInRoot().width
        view = view.copy(text = "Paying", detail = null, widthEpoch = 1)
        rule.waitForIdle()
        assertTrue(rule.onNodeWithTag("capsule").getBoundsInRoot().width < wide)
    }
}
