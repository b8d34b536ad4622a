package com.pelberio.mika.task

import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.record.RunStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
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

    /** A counter app with a button [label]ed to count up, in front of the main screen, as the system would hand its views to the service. */
    private fun showCounter(label: String = "Add one") {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        count.text = "0"
        val button = Button(activity).apply {
            text = label
            isAllCaps = false
            setOnClickListener { count.text = "${count.text.toString().toInt() + 1}" }
        }
        activity.setContentView(LinearLayout(activity).apply { addView(TextView(activity).apply { text = "Counter" }); addView(button) })
        val window = AccessibilityWindowInfo.obtain()
        Shadow.extract<ShadowAccessibilityWindowInfo>(window).apply {
            setRoot(nodes(activity.window.decorView))
            setType(AccessibilityWindowInfo.TYPE_APPLICATION)
        }
        shadowOf(a11y.get()).setWindowsOnDisplay(Display.DEFAULT_DISPLAY, listOf(window))
        // The system connects the service; the run finds it through ScreenAccessibility.instance.
        ScreenAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y.get())
    }

    private fun nodes(view: View): AccessibilityNodeInfo {
        val node = view.createAccessibilityNodeInfo().apply { isVisibleToUser = true; packageName = COUNTER }
        val shadow = Shadow.extract<ShadowAccessibilityNodeInfo>(node)
        shadow.setOnPerformActionListener { action, _ -> action == AccessibilityNodeInfo.ACTION_CLICK && view.performClick() }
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
        // The run stops at the refusal, which TaskService tells the user as the app being blocked.
        val denied = assertThrows(AppAccessDenied::class.java) { run(TAP) }
        assertEquals(AppAccessDenied.BLOCKED, denied.code)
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

    private companion object {
        const val COUNTER = "com.example.counter"

        /** The stand-in model's script: find the button by its text, then tap the element found. */
        const val TAP = "phone_query {\"text\": \"Add one\"}\nphone_tap {\"ref\": \"@e2\", \"snapshotId\": \"s1\"}"

        /** The script: read the screen, then tap the button [label] in a do_steps batch (through the action executor). */
        fun batchTap(label: String) =
            "phone_query {\"text\": \"$label\"}\ndo_steps {\"steps\": [{\"tool\": \"phone_tap\", \"args\": {\"element\": \"$label\"}}]}"
    }
}
