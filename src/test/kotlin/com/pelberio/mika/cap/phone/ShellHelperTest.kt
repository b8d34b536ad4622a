package com.pelberio.mika.cap.phone

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.cap.phone.shell.ShellHelper
import com.pelberio.mika.shell.IMikaShell
import org.junit.Assert.assertEquals
import org.junit.Test
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShellHelperTest {
    @Test
    fun runsAShellCommandThroughTheBinderInterface() {
        val helper = ShellHelper(ApplicationProvider.getApplicationContext())
        // The proxy writes and reads parcels as a call from Mika's process would.
        val shell: IMikaShell = IMikaShell.Stub.Proxy(helper)
        val out = shell.exec("echo \"on display \$MIKA_DISPLAY_ID\"; exit 3", 7)
        assertEquals(3, out.getInt("exitCode"))
        assertEquals("on display 7\n", out.getString("output"))
        assertEquals(helper.identity().toList(), shell.identity().toList())
    }
}
