package com.pelberio.mika.cap.phone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.display.DisplayManager
import android.provider.AlarmClock
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.cap.phone.shell.ShellHelper
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.SystemAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityWindowInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidScreenTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val helper = ShellHelper(app)
    private val service = Robolectric.buildService(ScreenAccessibility::class.java).create().get()
    private val display = LazyDisplay(720, 1280) {
        AgentDisplay(helper, 720, 1280, 320, app.getSystemService(DisplayManager::class.java))
    }
    private val screen = AndroidScreen(service, helper, display)

    /** The views under [view] as the node tree the system would give the service; actions act on the views. */
    private fun nodes(view: View): AccessibilityNodeInfo {
        val node = view.createAccessibilityNodeInfo().apply { isVisibleToUser = true }
        val shadow = Shadow.extract<ShadowAccessibilityNodeInfo>(node)
        shadow.setOnPerformActionListener { action, _ -> action == AccessibilityNodeInfo.ACTION_CLICK && view.performClick() }
        if (view is ViewGroup) for (i in 0 until view.childCount) shadow.addChild(nodes(view.getChildAt(i)))
        return node
    }

    @Test
    fun readsTheActivityOnItsDisplayAndTapsAButtonFoundByText() = runBlocking {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val count = TextView(activity).apply { text = "0" }
        val button = Button(activity).apply { text = "Add one"; isAllCaps = false; setOnClickListener { count.text = "1" } }
        activity.setContentView(LinearLayout(activity).apply { addView(count); addView(button) })
        val did = display.get().displayId
        val window = AccessibilityWindowInfo.obtain()
        Shadow.extract<ShadowAccessibilityWindowInfo>(window).apply {
            setRoot(nodes(activity.window.decorView))
            setType(AccessibilityWindowInfo.TYPE_APPLICATION)
            setDisplayId(did)
        }
        shadowOf(service).setWindowsOnDisplay(did, listOf(window))

        val snapshot = screen.snapshot()
        val target = snapshot.elements.first { it.name == "Add one" }
        assertEquals("button", target.role)
        assertEquals(ActionResult.Ok(), screen.tapRef(target.ref, snapshot.snapshotId))
        assertEquals("1", count.text.toString())
        // A ref from an older reading is refused rather than tapped.
        screen.snapshot()
        assertEquals(ActionResult.Failed("ref_expired"), screen.tapRef(target.ref, snapshot.snapshotId))
    }

    @Test
    fun alarmGoesToTheClockAppAsItsIntent() = runBlocking {
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(AlarmClock.ACTION_SET_ALARM),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.clock"; name = "com.clock.Set" } },
        )
        val r = screen.systemAction(SystemAction.SetAlarm(7, 5, "Run", listOf(1, 7), null))
        assertEquals(ActionResult.Ok(), r.result)
        assertEquals("com.clock", r.handledBy)
        val sent = shadowOf(app as Application).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, sent.action)
        assertEquals(7, sent.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(5, sent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        // Monday and Sunday in the Calendar's numbering (Sunday = 1).
        assertEquals(arrayListOf(2, 1), sent.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS))
        assertTrue(sent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false))
    }

    @Test
    fun anActionNoAppTakesFails() = runBlocking {
        val r = screen.systemAction(SystemAction.SetTimer(60, null))
        assertEquals(ActionResult.Failed("no_app_handles_it"), r.result)
    }
}
