package com.pelberio.mika.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.ui.theme.MikaTheme
import java.io.IOException
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chat view-model and its drawer, driven through the real conversation store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val store = ConversationStore(Files.createTempDirectory("chats").toFile())
    private val taskState = MutableStateFlow<TaskState>(TaskState.Idle)
    private val busy = MutableStateFlow(false)
    private val ready = Prerequisites.Check(emptyList(), emptySet(), hasModel = true)

    /** Stands in for the task service: a start runs at once, a cancel ends the run. */
    private inner class Tasks : TaskActions {
        val started = mutableListOf<String>()
        var cancels = 0
        override fun start(goal: String, conversationId: String) { started += goal; taskState.value = TaskState.Running(1) }
        override fun cancel() { cancels++; taskState.value = TaskState.Cancelled }
        override fun resume() = Unit
        override fun takeOver() = Unit
        override fun handBack() = Unit
        override fun approve(key: Int) = Unit
        override fun decline(key: Int) = Unit
        override fun skip() = Unit
        override fun finishedMyself() = Unit
        override fun answer(text: String) = Unit
    }

    private val tasks = Tasks()
    private var failDeletes = false
    private val vm = ChatViewModel(scope, taskState, MutableStateFlow(Takeover.Stage.None), tasks, store, busy, { null },
        MutableStateFlow(true), MutableStateFlow(null), { null }, null, { false }, MutableStateFlow(null), MutableStateFlow(emptyList()),
        { "" }, { null }, MutableStateFlow(emptyMap()), null, MutableStateFlow(emptyList()), MutableStateFlow(false),
        MutableStateFlow(emptyList()), { _, _ -> null }, { null }, ToolLabels(emptyList()), MutableStateFlow(emptyList()),
        MutableStateFlow(emptyList()), MutableStateFlow(emptySet()), System::currentTimeMillis, { DeleteImpact(false, 0) },
        { if (failDeletes) throw IOException("disk full") else store.delete(it) }, MutableStateFlow(null), {}, null, { it }, Dispatchers.IO)

    @Before fun start() = initI18n(ApplicationProvider.getApplicationContext<Application>())

    @After fun stop() = scope.cancel()

    @Test
    fun sendingShowsTheUserExchangeThenTheAnswer() {
        assertTrue(vm.send("What is 6 times 7?", ready))
        rule.waitForIdle()
        assertEquals(listOf("What is 6 times 7?"), tasks.started)
        assertEquals("What is 6 times 7?", vm.ui.value.exchanges.single().goal)
        assertEquals(ComposerMode.Busy, vm.ui.value.composer)
        taskState.value = TaskState.Succeeded("It is 42.")
        rule.waitForIdle()
        assertEquals("It is 42.", (vm.ui.value.exchanges.single().status as ExchangeStatus.Done).text)
        assertEquals(ComposerMode.Idle, vm.ui.value.composer)
    }

    @Test
    fun cancelStopsTheRunningExchange() {
        assertTrue(vm.send("Order a pizza", ready))
        rule.waitForIdle()
        vm.cancel()
        rule.waitForIdle()
        assertEquals(1, tasks.cancels)
        assertTrue(vm.ui.value.exchanges.single().status is ExchangeStatus.Cancelled)
        // A start still waiting for a busy service is dropped, never handed to the service.
        busy.value = true
        assertTrue(vm.send("Order a taxi", ready))
        rule.waitForIdle()
        vm.cancel()
        busy.value = false
        rule.waitForIdle()
        assertEquals(listOf("Order a pizza"), tasks.started)
        assertTrue(vm.ui.value.exchanges.last().status is ExchangeStatus.Cancelled)
    }

    private fun showDrawer(): Pair<String, String> {
        val a = store.newConversation().also { store.append(it, Turn("Plan a trip", "Booked.", "succeeded")) }
        val b = store.newConversation().also { store.append(it, Turn(AttachedPage.compose(AttachedPage.Page("http://127.0.0.1/r", "Recipes"), "Find a recipe"), "Pancakes.", "succeeded")) }
        rule.setContent {
            MikaTheme(dark = false) {
                ChatWithDrawer(vm, ready, true, { store.list() }, store.changes, { store.title(it) }, {}, {}, {}, {}, {}, {},
                    false, false, {}) { open -> Button(open, Modifier.testTag("open-drawer")) { Text("open") } }
            }
        }
        rule.onNodeWithTag("open-drawer").performClick()
        return a to b
    }

    @Test
    fun drawerListsConversationsAndOpensOne() {
        val (a, _) = showDrawer()
        rule.onNodeWithText("Find a recipe").assertExists()
        rule.onNodeWithText("Plan a trip").performClick()
        rule.waitForIdle()
        assertEquals(a, vm.ui.value.conversationId)
        assertEquals("Booked.", (vm.ui.value.exchanges.single().status as ExchangeStatus.Done).text)
    }

    @Test
    fun conversationMenuPinsRenamesAndDeletes() {
        val (a, b) = showDrawer()
        rule.onNodeWithText("Plan a trip").performTouchInput { longClick() }
        rule.onNodeWithTag("drawer-menu-pin").performClick()
        rule.waitForIdle()
        assertNotNull(store.pinnedAt(a))
        rule.onNodeWithText("Plan a trip").performTouchInput { longClick() }
        rule.onNodeWithTag("drawer-menu-rename").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Summer trip")
        rule.onNodeWithTag("confirm-rename-conversation").performClick()
        rule.waitForIdle()
        assertEquals("Summer trip", store.title(a))
        rule.onNodeWithText("Find a recipe").performTouchInput { longClick() }
        rule.onNodeWithTag("drawer-menu-delete").performClick()
        rule.onNodeWithTag("confirm-delete-conversation").performClick()
        rule.waitForIdle()
        assertTrue(b in vm.deleted.value)
        rule.onNodeWithText("Find a recipe").assertDoesNotExist()
        assertEquals(listOf(a), store.list().map { it.id })
        // A conversation the store could not remove comes back to the drawer.
        failDeletes = true
        rule.onNodeWithText("Summer trip").performTouchInput { longClick() }
        rule.onNodeWithTag("drawer-menu-delete").performClick()
        rule.onNodeWithTag("confirm-delete-conversation").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Summer trip").assertExists()
    }

    @Test
    fun aRunTheServiceStartsSoonAfterASuccessKeepsItsCard() {
        assertTrue(vm.send("What is 6 times 7?", ready))
        rule.waitForIdle()
        taskState.value = TaskState.Succeeded("It is 42.")
        rule.waitForIdle()
        // A run the service starts itself (a plan, a trigger) opens without a send.
        taskState.value = TaskState.Running(2)
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(vm.ui.value.pip.visible)
    }
}
