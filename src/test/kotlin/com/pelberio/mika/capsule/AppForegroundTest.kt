package com.pelberio.mika.capsule

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppForegroundTest {
    @Test
    fun mikaIsInFrontWhileOneOfItsActivitiesIsStarted() {
        val foreground = AppForeground(ApplicationProvider.getApplicationContext())
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause().stop()
        assertEquals(true, foreground.visible.value)
        second.pause().stop()
        assertEquals(false, foreground.visible.value)
    }
}
