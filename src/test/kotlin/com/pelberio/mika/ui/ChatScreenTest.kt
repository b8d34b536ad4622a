package com.pelberio.mika.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.browser.PageConversations
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.sandbox.importAttachments
import com.pelberio.mika.cap.web.Chromium
import com.pelberio.mika.cap.web.ChromiumWebView
import com.pelberio.mika.cap.web.cdp.WebDevtools
import com.pelberio.mika.chat.BehindTheGate
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.ui.theme.MikaTheme
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's chat page (MikaApp.chat) with runs behind the licence gate, some of them on pages in headless Chromium. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChromiumWebView::class], qualifiers = "w360dp-h2400dp")
class ChatScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app: MikaApp = ApplicationProvider.getApplicationContext()
    private val ready = Prerequisites.Check(emptyList(), emptySet(), hasModel = true)
    private val opened = mutableListOf<String>()
    private val slowAsked = CountDownLatch(1)
    private val slowAnswer = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            if (ex.requestURI.path == "/slow") { slowAsked.countDown(); slowAnswer.await(60, TimeUnit.SECONDS) }
            val body = "<!doctype html><html><head><title>Pick-up desk</title></head><body><p>Today's pick-up code is 4711.</p></body></html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }
    private fun page(path: String) = "http://${server.address.hostString}:${server.address.port}/$path"

    @After
    fun tearDown() {
        slowAnswer.countDown()
        server.stop(0)
    }

    private fun showChat() = rule.setContent {
        MikaTheme {
            ChatScreen(app.chat, ready, app.taskState.frames, app.tasks.webScreenOpen, true, {}, {}, { opened += "run $it" }, false, {},
                { app.evidenceSourceFor(it) }, { id, _ -> opened += "source $id" }, app.voice, {})
        }
    }

    private fun last() = app.chat.ui.value.exchanges.last()

    private fun started() = shadowOf(app).peekNextStartedService() != null

    /** Turns the main looper, its clock included, until [done] holds (at most 60 s of the clock, 90 s of real time). */
    private fun until(what: () -> Any? = { null }, done: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(30)
        }
        error("timed out: ${what()}")
    }

    private fun onTheWeb() {
        app.webDevtools.forceRoute = WebDevtools.Route.None
        app.webDevtools.provider = { tab -> Chromium.session(tab.view) }
    }

    @Test
    fun aWebRunShowsItsLabelledStepsThenOpensItsTimelineAndSourceAndItsKeptPageClosesFromItsRow() = BehindTheGate(app).use { gate ->
        onTheWeb()
        showChat()
        assertTrue(app.chat.send("What is the code?\nweb_navigate {\"url\": \"${page("desk")}\"}\nwait {\"seconds\": 3}\n" +
            "web_read_page {}\nweb_keep_open {\"reason\": \"the user reads on\"}", ready))
        until { started() }
        gate.takeStart()
        until({ last().rows }) { last().rows.any { it.title.startsWith("打开网页") } }
        rule.onNodeWithText("打开网页", substring = true).assertExists()
        until({ last() }) { last().status is ExchangeStatus.Done && last().keptPage != null }
        val runId = last().runId
        rule.onNodeWithText(tr(R.string.source_label)).performClick()
        rule.onNodeWithTag("open-run").performClick()
        rule.waitUntil(10_000) { opened.size == 2 }
        assertEquals(setOf("source $runId", "run $runId"), opened.toSet())
        // The done run's picture-in-picture card lingers over the row for a moment.
        until { !app.chat.ui.value.pip.visible }
        rule.onNodeWithTag("kept-close").performClick()
        rule.waitForIdle()
        assertNull(app.pageKeeper.page.value)
        rule.onNodeWithTag("kept-closed").assertExists()
        Unit
    }

    /** A run busy on the page that does not answer yet, and [message] sent to it, which the chat shows as waiting on it. */
    private fun busyRunGets(gate: BehindTheGate, message: String): TaskRun {
        onTheWeb()
        assertTrue(app.chat.send("web_navigate {\"url\": \"${page("slow")}\"}", ready))
        until { started() }
        val run = gate.takeStart()
        until { slowAsked.count == 0L }
        assertTrue(app.chat.send(message, ready))
        until { started() }
        assertSame(run, gate.takeStart())
        until({ last() }) { last().steers.isNotEmpty() }
        return run
    }

    @Test
    fun aMessageTheBusyRunEndedWithoutTakingStartsOnceTheRunHasEndedAndAWebRunAfterItReadsItsPage() = BehindTheGate(app).use { gate ->
        busyRunGets(gate, "Say hello").cancel()
        until({ app.chat.ui.value }) { started() }
        assertEquals("Say hello", gate.takeStart().goal)
        until({ last() }) { (last().status as? ExchangeStatus.Done)?.text == "You said: Say hello" }
        // The tab is still loading the page that never answers; a web run after it reads a good page.
        assertTrue(app.chat.send("web_navigate {\"url\": \"${page("desk")}\"}\nweb_read_page {}", ready))
        until { started() }
        gate.takeStart()
        until({ last() }) { last().status is ExchangeStatus.Done || last().status is ExchangeStatus.Failed }
        assertTrue("${last().status}", (last().status as? ExchangeStatus.Done)?.text?.contains("4711") == true)
    }

    @Test
    fun aMessageTheBusyRunTookIsNotStartedAgainOnceTheRunHasEnded() = BehindTheGate(app).use { gate ->
        busyRunGets(gate, "And who keeps Fridays?")
        // The page answers: the run's next step takes the message, and the run ends.
        slowAnswer.countDown()
        until({ app.chat.ui.value }) { last().status is ExchangeStatus.Done && app.chat.ui.value.activeConversations.isEmpty() }
        until({ last().steers }) { last().steers.single().state == SteerState.Joined }
        assertFalse(started())
    }

    @Test
    fun deletingAConversationWithAPlanWarnsOfItAndDeletesThePlan() {
        val id = app.conversations.newConversation().also { app.conversations.append(it, Turn("Water the plants daily", "Planned.", "succeeded")) }
        TriggerRuntime.store(app).upsert(TriggerDefinition("p1", "Water the plants", id, System.currentTimeMillis() + 3_600_000))
        rule.setContent {
            MikaTheme {
                ChatWithDrawer(app.chat, ready, true, { app.conversations.list() }, app.conversations.changes, { app.conversations.title(it) },
                    {}, {}, {}, {}, {}, {}, false, false, {}) { open -> Button(open, Modifier.testTag("open-drawer")) { Text("open") } }
            }
        }
        rule.onNodeWithTag("open-drawer").performClick()
        rule.onNodeWithText("Water the plants daily").performTouchInput { longClick() }
        rule.onNodeWithTag("drawer-menu-delete").performClick()
        rule.onNodeWithText(trPlural(R.plurals.drawer_delete_schedules, 1), substring = true).assertExists()
        rule.onNodeWithTag("confirm-delete-conversation").performClick()
        rule.waitForIdle()
        assertEquals(emptyList<TriggerDefinition>(), TriggerRuntime.snapshot(app).triggers)
        assertEquals(emptyList<String>(), app.conversations.list().map { it.id })
    }

    @Test
    fun aPageChatMessageShowsThePageAndTheWordsNotTheBlock() {
        val url = page("desk")
        val id = app.conversations.newConversation()
        app.conversations.setPageOrigin(id, PageConversations.origin(url, "Pick-up desk")!!)
        app.conversations.append(id, Turn(AttachedPage.compose(AttachedPage.Page(url, "Pick-up desk", "code 4711"), "What is the code?"), "4711.", "succeeded"))
        val scope = CoroutineScope(Dispatchers.Main)
        val chat = PageChat(app, UserBrowser.of(app), scope)
        chat.onPage(url)
        rule.setContent { MikaTheme { PagePanel(chat, "127.0.0.1", "Pick-up desk") } }
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("sent-page").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("code 4711").assertExists()
        rule.onNodeWithText("What is the code?").assertExists()
        rule.onNodeWithText(AttachedPage.HEADER, substring = true).assertDoesNotExist()
        scope.cancel()
    }

    @Test
    fun aSentTextAndImageOpenInTheAppsViewer() = runBlocking {
        val id = app.conversations.newConversation()
        val text = File(app.cacheDir, "notes.txt").apply { writeText("hello from the notes") }
        val image = File(app.cacheDir, "dot.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val added = importAttachments(app, id, listOf(text, image).map { Uri.fromFile(it).toString() }).added
        app.conversations.append(id, Turn(ChatViewModel.withAttachments("Look at these", added), "Seen.", "succeeded"))
        app.chat.openConversation(id)
        showChat()
        rule.onAllNodesWithTag("sent-file")[0].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("viewer.text").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("hello from the notes", substring = true).assertExists()
        rule.onNodeWithContentDescription(tr(R.string.back)).performClick()
        rule.onAllNodesWithTag("sent-file")[1].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("viewer.image").fetchSemanticsNodes().isNotEmpty() }
        Unit
    }
}
