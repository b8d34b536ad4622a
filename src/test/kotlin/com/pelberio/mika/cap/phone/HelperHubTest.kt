package com.pelberio.mika.cap.phone

import android.app.Application
import android.os.Bundle
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.cap.phone.shell.ShellHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HelperHubTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aShellHelperWithTheLaunchNonceIsTakenAndOneWithoutItRefused() {
        // The helper runs as the shell user.
        ShadowProcess.setUid(2000)
        val hub = HelperHub(app)
        val helper = ShellHelper(app)
        fun offer(nonce: String?) = hub.offer(
            Bundle().apply {
                putBinder("binder", helper)
                putInt("uid", 2000)
                putInt("pid", Process.myPid())
                putString("apk", app.applicationInfo.sourceDir)
                putString("nonce", nonce)
            },
            2000, Process.myPid(),
        )

        val refused = offer("made-up")
        assertFalse(refused.getBoolean("accepted"))
        assertEquals("BadNonce", refused.getString("reason"))

        val launch = hub.issueLaunchNonce()
        assertTrue(offer(launch).getBoolean("accepted"))
        assertSame(helper, hub.shell.value)
        // A nonce is good for one handoff only.
        assertFalse(offer(launch).getBoolean("accepted"))
    }
}
