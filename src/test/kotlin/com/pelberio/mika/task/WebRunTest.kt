package com.pelberio.mika.task

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.WebHandover
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.web.Chromium
import com.pelberio.mika.cap.web.ChromiumWebView
import com.pelberio.mika.cap.web.cdp.WebDevtools
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.StandInLlm
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.PageChat
import com.pelberio.mika.ui.PageFrame
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Agent runs behind the licence gate on pages of the test's loopback server, shown in headless Chromium. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChromiumWebView::class])
class WebRunTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()
    private val llm = StandInLlm()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val desk get() = "http://${server.address.hostString}:${server.address.port}/desk"

    private val page = """<!doctype html><html><head><title>Pick-up desk</title></head><body>
        <p>Today's pick-up code is 4711.</p>
        <form id="f" onsubmit="event.preventDefault();this.replaceWith(Object.assign(document.createElement('p'),{textContent:'Thanks, '+this.name.value+'!'}))">
        <input name="name" aria-label="Your name"><button>Send</button></form></body></html>"""

    /** A pad over the top-left quarter of the page that counts its clicks and double clicks. */
    private val pad = """<!doctype html><html><body style="margin:0"><div style="position:fixed;left:0;top:0;width:50vw;height:50vh"
        onclick="this.textContent+='tap '" ondblclick="this.textContent+='double'"></div></body></html>"""

    @Before
    fun setUp() {
        TestKeyStore.install()
        server.createContext("/") { ex ->
            val body = (if (ex.requestURI.path == "/pad") pad else page).toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        app.webDevtools.forceRoute = WebDevtools.Route.None
        app.webDevtools.provider = { tab -> Chromium.session(tab.view) }
        val p = app.providers.connect("Stand-in", ProviderConfig.Kind.OpenAiCompat, "${llm.base}/v1", "sk-stand-in",
            listOf(ListedModel("stub-chat")), verified = setOf("stub-chat"))
        app.providers.use(ModelRole.Main, p.id, "stub-chat", Capabilities(toolCalls = true, vision = false, contextTokens = 128_000))
    }

    @After
    fun tearDown() {
        llm.close()
        server.stop(0)
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 90_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Runs [goal] in [conversationId] the way the service would once past the gate; the main looper turns meanwhile. */
    private fun runBehindGate(goal: String, conversationId: String): String {
        val service = Robolectric.buildService(TaskService::class.java).create().get()
        val run = TaskRun(conversationId, goal, service, CoroutineScope(Dispatchers.Default), 0, false)
        val end = CoroutineScope(Dispatchers.Default).async { run.execute(emptyList()) }
        idleUntil { end.isCompleted }
        val state = runBlocking { end.await() }
        assertTrue(state.toString(), state is TaskState.Succeeded)
        return (state as TaskState.Succeeded).answer
    }

    @Test
    fun handToUserShowsTheRunsPageToTheUserWhoHandsItBack() {
        val service = Robolectric.buildService(TaskService::class.java).create().get()
        val goal = "Sign in for me.\nweb_navigate {\"url\": \"$desk\"}\nhand_to_user {\"reason\": \"decision\", \"message\": \"Pick a name\"}"
        val run = TaskRun(app.conversations.newConversation(), goal, service, CoroutineScope(Dispatchers.Default), 0, false)
        val end = CoroutineScope(Dispatchers.Default).async { run.execute(emptyList()) }
        idleUntil { run.takeoverStage.value == Takeover.Stage.Waiting }
        run.takeOver(null)
        // The page goes to the handover screen, where the user hands it back.
        idleUntil { run.takeoverStage.value == Takeover.Stage.HandedOver && shadowOf(app).peekNextStartedActivity() != null }
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(WebHandover.WebHandoverScreen::class.java.name, shown.component?.className)
        val screen = Robolectric.buildActivity(WebHandover.WebHandoverScreen::class.java, shown).setup().get()
        screen.window.decorView.findViewWithText(app.getString(R.string.action_hand_back)).performClick()
        idleUntil { end.isCompleted }
        // The run waits on the user until the page is handed back, then goes on to its end.
        val state = runBlocking { end.await() }
        assertTrue(state.toString(), state is TaskState.Succeeded)
        assertEquals(Takeover.Stage.None, run.takeoverStage.value)
        assertTrue(screen.isFinishing)
    }

    private fun View.findViewWithText(text: String): View =
        if (this is TextView && this.text.toString() == text) this
        else (this as ViewGroup).let { g -> (0 until g.childCount).firstNotNullOf { i -> runCatching { g.getChildAt(i).findViewWithText(text) }.getOrNull() } }

    private fun shown(view: android.webkit.WebView) = runBlocking { Chromium.eval(Chromium.session(view), "document.body.innerText") }

    @Test
    fun theAgentOpensALocalPageReadsItTypesAndClicksAndIsRefusedABlockedAddressAMissingHostAndAStaleElement() {
        val before = Chromium.pages.keys.toSet()
        val answer = runBehindGate(
            """Send my name at the pick-up desk.
            web_navigate {"url": "file:///etc/hosts"}
            web_navigate {"url": "http://no-such-host.invalid/"}
            web_navigate {"url": "$desk"}
            web_read_page {}
            web_list_elements {}
            web_type_text {"ref": "@e2", "snapshotId": "wt1-1", "text": "Ann"}
            web_list_elements {}
            web_tap {"ref": "@e3", "snapshotId": "wt1-2"}
            web_type_text {"ref": "@e2", "snapshotId": "wt1-1", "text": "Bea"}""".trimIndent(),
            app.conversations.newConversation(),
        )
        val results = answer.substringAfter("Done. ").split("; web_")
        assertTrue(results[0], results[0].contains("\"error\":\"url_blocked\""))
        assertTrue(results[1], results[1].contains("\"loaded\":false") && results[1].contains("\"pageError\":\"net::ERR_NAME_NOT_RESOLVED\""))
        assertTrue(results[3], results[3].contains("Today's pick-up code is 4711."))
        assertTrue(results[5], results[5].contains("\"verification\":\"match\""))
        assertTrue(results[8], results[8].contains("\"error\":\"ref_expired\""))
        assertEquals("\"Today's pick-up code is 4711.\\n\\nThanks, Ann!\"", shown((Chromium.pages.keys - before).single()))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun aTapAndADoubleTapByCoordinatesLandWhereTheScreenShowsThemOnADenseScreen() {
        // The taps aim at 35% of the screen's width and height, inside the pad.
        val answer = runBehindGate(
            """Tap the pad, then double-tap it.
            web_navigate {"url": "${desk.replace("/desk", "/pad")}"}
            web_tap {"x": 350, "y": 350, "target": "the pad"}
            web_tap {"x": 350, "y": 350, "clicks": 2, "target": "the pad"}
            web_read_page {}""".trimIndent(),
            app.conversations.newConversation(),
        )
        // One click, then the two clicks of the double tap and its dblclick.
        assertTrue(answer, answer.contains("tap tap tap double"))
    }

    @Test
    fun askingAboutTheOpenPageStartsAPageChatWhoseRunReadsTheLentPage() {
        val browser = UserBrowser.of(app)
        val frame = PageFrame(app, {}, {})
        val host = browser.newHost(app)
        browser.openHost(host)
        browser.setContainer(host, frame)
        browser.open(desk)
        idleUntil { browser.page.value?.let { !it.loading && it.title == "Pick-up desk" } == true }
        // A first page has nothing behind it.
        assertFalse(browser.page.value!!.canBack)

        val scope = CoroutineScope(Dispatchers.Main)
        val chat = PageChat(app, browser, scope)
        chat.draft = "What is today's code?\nweb_read_page {}"
        chat.send()
        val start = shadowOf(app).nextStartedService
        val conversation = start.getStringExtra("conversation")!!
        assertEquals(conversation, browser.loans.offeredTo)

        val answer = runBehindGate(start.getStringExtra("goal")!!, conversation)
        assertTrue(answer, answer.contains("Today's pick-up code is 4711."))
        // The run gave the page back and the user still has it.
        assertNull(browser.loans.current)
        assertNotNull(browser.page.value)
        // Back and forward between two loaded pages.
        browser.open("$desk?2")
        idleUntil { browser.page.value?.let { !it.loading && it.url.endsWith("?2") && it.canBack } == true }
        browser.back()
        idleUntil { browser.page.value?.let { !it.loading && it.url == desk && it.canForward } == true }
        assertFalse(browser.page.value!!.canBack)
        browser.forward()
        idleUntil { browser.page.value?.let { !it.loading && it.url.endsWith("?2") } == true }
        assertEquals("$desk?2", browser.page.value!!.url)
        scope.cancel()
        browser.closePage()
    }
}
