package com.pelberio.mika.task

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.record.RunStore
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityWindowInfo

/** A run behind the licence gate works the phone as the accessibility service shows it: no helper, the main screen. */
@RunWith(RobolectricTestRunner::class)
class TaskRunPhoneTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()
    private val a11y = Robolectric.buildService(ScreenAccessibility::class.java).create()
    private val count = TextView(app)
    private val scrolled = mutableListOf<Int>()

    /** A counter app with a button [label]ed to count up, in front of the main screen, as the system would hand its views to the service. */
    private fun showCounter(label: String = "Add one") = show { activity ->
        count.text = "0"
        val button = Button(activity).apply {
            text = label
            isAllCaps = false
            setOnClickListener { count.text = "${count.text.toString().toInt() + 1}" }
        }
        LinearLayout(activity).apply { addView(TextView(activity).apply { text = "Counter" }); addView(button) }
    }

    /** An app showing [content] in front of the main screen. */
    private fun show(content: (ComponentActivity) -> View) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(content(activity))
        shadowOf(a11y.get()).setWindowsOnDisplay(Display.DEFAULT_DISPLAY, listOf(window(activity)))
        // The system connects the service; the run finds it through ScreenAccessibility.instance.
        ScreenAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y.get())
    }

    /** The activity's views as the service reads them, one application window. */
    private fun window(activity: ComponentActivity): AccessibilityWindowInfo = AccessibilityWindowInfo.obtain().also {
        Shadow.extract<ShadowAccessibilityWindowInfo>(it).apply {
            setRoot(nodes(activity.window.decorView))
            setType(AccessibilityWindowInfo.TYPE_APPLICATION)
        }
    }

    private fun nodes(view: View): AccessibilityNodeInfo {
        val node = view.createAccessibilityNodeInfo().apply { isVisibleToUser = true; packageName = COUNTER }
        val shadow = Shadow.extract<ShadowAccessibilityNodeInfo>(node)
        if (view is ScrollView) node.isScrollable = true
        shadow.setOnPerformActionListener { action, args ->
            when (action) {
                AccessibilityNodeInfo.ACTION_CLICK -> view.performClick()
                AccessibilityNodeInfo.ACTION_SET_TEXT -> {
                    (view as EditText).setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
                    true
                }
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> scrolled.add(action)
                else -> false
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) shadow.addChild(nodes(view.getChildAt(i)))
        return node
    }

    private var last: TaskRun? = null

    private fun run(goal: String): TaskState = app.withStandInModel { service ->
        TaskRun(app.conversations.newConversation(), goal, service, CoroutineScope(Dispatchers.Default), 0, false)
            .also { last = it }.execute(emptyList())
    }

    @After
    fun disconnect() {
        a11y.destroy()
    }

    @Test
    fun theAgentFindsAButtonByItsTextAndTapsIt() {
        showCounter()
        val end = run(TAP)
        assertTrue(end.toString(), end is TaskState.Succeeded)
        assertEquals("1", count.text.toString())
    }

    @Test
    fun anAppTheUserBlockedIsNeitherReadNorTapped() {
        showCounter()
        app.appAccess.setBlocked(COUNTER, true)
        // The executor refuses both calls and the model reads why.
        val end = run(TAP) as TaskState.Succeeded
        assertEquals(2, end.answer.split("\"error\":\"${AppAccessDenied.BLOCKED}\"").size - 1)
        assertEquals("0", count.text.toString())
    }

    @Test
    fun aRunThatTappedIsKeptAsARouteWhichTheNextRunOfItsGoalReplays() {
        showCounter()
        assertTrue(run(batchTap("Add one")) is TaskState.Succeeded)
        assertEquals("1", count.text.toString())
        assertTrue(run(batchTap("Add one")) is TaskState.Succeeded)
        val replay = RunStore(app).events(last!!.runId.value!!).filterIsInstance<RunEvent.Replay>()
        assertEquals(listOf(true), replay.map { it.matched })
        assertEquals("3", count.text.toString()) // the replayed tap, then the model's own
    }

    @Test
    fun workingWithoutAskingPaysAtOnceAndOtherwiseTheTapWaitsForTheUsersYes() {
        showCounter("Pay now")
        app.approvalControl.setAutonomous(true)
        assertTrue(run(batchTap("Pay now")) is TaskState.Succeeded)
        assertEquals("1", count.text.toString())
        app.approvalControl.setAutonomous(false)
        val asked = run(batchTap("Pay now")) as TaskState.Succeeded
        assertTrue(asked.answer, "confirmation_required" in asked.answer)
        assertEquals("1", count.text.toString())
    }

    @Test
    fun theAgentTypesIntoAFieldAndGoesBack() {
        val field = EditText(app)
        show { activity -> LinearLayout(activity).apply { addView(field.apply { hint = "Note" }) } }
        val end = run("phone_query {\"role\": \"textbox\"}\n" +
            "phone_type_text {\"ref\": \"@e1\", \"snapshotId\": \"s1\", \"text\": \"Buy milk\"}\nphone_back")
        assertTrue(end.toString(), end is TaskState.Succeeded)
        assertEquals("Buy milk", field.text.toString())
        // Without the helper, back is the accessibility service's own.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(a11y.get()).globalActionsPerformed)
    }

    @Test
    fun aScrollBeforeAnyReadScrollsTheScreensList() {
        show { activity -> ScrollView(activity).apply { addView(TextView(activity).apply { text = "Long list" }) } }
        // Asking first, a scroll that names nothing on the screen is not sent blind; working without asking, it is.
        val refused = run("phone_scroll {\"direction\": \"down\"}") as TaskState.Succeeded
        assertTrue(refused.answer, refused.answer.contains("\"error\":\"target_unresolved\""))
        assertEquals(emptyList<Int>(), scrolled)
        app.approvalControl.setAutonomous(true)
        val end = run("phone_scroll {\"direction\": \"down\"}")
        assertTrue(end.toString(), (end as TaskState.Succeeded).answer.contains("\"ok\":true"))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), scrolled)
    }

    @Test
    fun aWaitForATextReturnsWhenItAppears() {
        showCounter()
        val saved = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        saved.setContentView(TextView(saved).apply { text = "Saved" })
        val later = window(saved)
        // The app shows "Saved" a second after the run began.
        thread { Thread.sleep(1_000); shadowOf(a11y.get()).setWindowsOnDisplay(Display.DEFAULT_DISPLAY, listOf(later)) }
        val end = run("phone_wait {\"condition\": \"appear\", \"value\": \"Saved\", \"timeoutMs\": 30000}")
        assertTrue(end.toString(), end is TaskState.Succeeded && "\"met\":true" in end.answer)
    }

    @Test
    fun aFieldThatRefusesItsTextGetsItPastedAndTheClipboardComesBack() = runBlocking {
        TestKeyStore.install()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("user", "the user's copy"))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val field = EditText(activity)
        activity.setContentView(field)
        // The field's node takes no text set, only a paste of what the clipboard holds.
        val node = field.createAccessibilityNodeInfo().apply { isVisibleToUser = true; packageName = COUNTER }
        Shadow.extract<ShadowAccessibilityNodeInfo>(node).setOnPerformActionListener { action, _ ->
            (action == AccessibilityNodeInfo.ACTION_PASTE).also { if (it) field.append(clipboard.primaryClip!!.getItemAt(0).text) }
        }
        val window = AccessibilityWindowInfo.obtain()
        Shadow.extract<ShadowAccessibilityWindowInfo>(window).apply { setRoot(node); setType(AccessibilityWindowInfo.TYPE_APPLICATION) }
        shadowOf(a11y.get()).setWindowsOnDisplay(Display.DEFAULT_DISPLAY, listOf(window))
        val service = Robolectric.buildService(TaskService::class.java).create().get()
        val screen = AndroidScreen(a11y.get(), null, LazyDisplay(720, 1280) { error("no display of its own") }, ClipTyping.of(service))
        val read = screen.snapshot()
        assertEquals(ActionResult.Ok(), screen.typeText(read.elements.single().ref, read.snapshotId, "Grüße, 你好"))
        assertEquals("Grüße, 你好", field.text.toString())
        assertEquals("the user's copy", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    private companion object {
        const val COUNTER = "com.example.counter"

        /** The stand-in model's script: find the button by its text, then tap the element found. */
        const val TAP = "phone_query {\"text\": \"Add one\"}\nphone_tap {\"ref\": \"@e2\", \"snapshotId\": \"s1\"}"

        /** The script: read the screen, then tap the button [label] in a do_steps batch (through the action executor). */
        fun batchTap(label: String) =
            "phone_query {\"text\": \"$label\"}\ndo_steps {\"steps\": [{\"tool\": \"phone_tap\", \"args\": {\"element\": \"$label\"}}]}"
    }
}
