package com.pelberio.mika.cap.phone

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.pelberio.mika.cap.phone.a11y.MainScreenCapture
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.ScreenRead
import com.pelberio.mika.core.userscreen.UserScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityWindowInfo

/** Sharing the main screen with Mika: which app it shows, its text, and the picture without the bars. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainScreenCaptureTest {
    private val service = Robolectric.buildService(ScreenAccessibility::class.java).create().get()

    private fun nodes(view: View): AccessibilityNodeInfo {
        val node = view.createAccessibilityNodeInfo().apply { isVisibleToUser = true }
        if (view is ViewGroup) for (i in 0 until view.childCount) Shadow.extract<ShadowAccessibilityNodeInfo>(node).addChild(nodes(view.getChildAt(i)))
        return node
    }

    @Test
    fun theAppInFrontIsReadAndItsShotLosesTheBars() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(LinearLayout(activity).apply { addView(TextView(activity).apply { text = "Order #42" }) })
        val window = AccessibilityWindowInfo.obtain()
        Shadow.extract<ShadowAccessibilityWindowInfo>(window).apply {
            setRoot(nodes(activity.window.decorView))
            setType(AccessibilityWindowInfo.TYPE_APPLICATION)
        }
        shadowOf(service).setWindowsOnDisplay(0, listOf(window))

        assertEquals(listOf(activity.packageName), MainScreenCapture.sourcePackages(service))
        assertEquals(listOf("Order #42"), service.read().lines.map { it.text })

        val read = ScreenRead("com.shop", listOf(UserScreen.Line(0, 5, "status bar"), UserScreen.Line(0, 60, "Total 9.90")))
        val shot = ScreenAccessibility.MainShot.Ok(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888))
        val result = MainScreenCapture.build(service, shot, read, 20, 30) { "Shop" } as MainScreenCapture.Result.Captured
        val jpeg = BitmapFactory.decodeByteArray(result.shot.jpeg, 0, result.shot.jpeg.size)
        assertEquals(100 to 150, jpeg.width to jpeg.height)
        assertEquals(listOf(UserScreen.Line(0, 40, "Total 9.90")), result.shot.screen.lines)
        assertEquals("Shop", result.shot.screen.app)

        // A tall screen is scaled down to 1600 px: its lines are placed on the smaller picture too.
        val tall = ScreenAccessibility.MainShot.Ok(Bitmap.createBitmap(1000, 3300, Bitmap.Config.ARGB_8888))
        val tallRead = ScreenRead("com.shop", listOf(UserScreen.Line(400, 1050, "Total 9.90")))
        val scaled = MainScreenCapture.build(service, tall, tallRead, 50, 50) { "Shop" } as MainScreenCapture.Result.Captured
        val small = BitmapFactory.decodeByteArray(scaled.shot.jpeg, 0, scaled.shot.jpeg.size)
        assertEquals(500 to 1600, small.width to small.height)
        assertEquals(listOf(UserScreen.Line(200, 500, "Total 9.90")), scaled.shot.screen.lines)
    }
}
