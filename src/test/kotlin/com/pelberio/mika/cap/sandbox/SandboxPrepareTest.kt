package com.pelberio.mika.cap.sandbox

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.ui.MainActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The sandbox as a phone installs it: the launcher stand-in among the native libraries, the rootfs from a prepared tree. */
@RunWith(RobolectricTestRunner::class)
class SandboxPrepareTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    @Test
    fun theFirstStartInstallsTheRootfsAndAResetInstallsItAfresh() = runBlocking {
        val libs = File(app.cacheDir, "lib").apply { mkdirs() }
        File("stubs/sandbox/mikarun").copyTo(File(libs, "libmikarun.so"), overwrite = true).setExecutable(true)
        app.applicationInfo.nativeLibraryDir = libs.path
        val tree = File(app.cacheDir, "tree")
        File(tree, "etc/alpine-release").apply { parentFile!!.mkdirs() }.writeText("3.20.3\n")
        System.setProperty("mika.sandbox.rootfs", tree.path)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val state = SandboxState.get(app)
        assertEquals("3.20.3", (withTimeout(20_000) { state.status.first { it is SandboxStatus.Ready } } as SandboxStatus.Ready).baseVersion)
        val rootfs = SandboxDirs(app).rootfs
        File(rootfs, "leftover").writeText("from a run")
        state.rebuild(app)
        assertEquals(listOf("etc"), rootfs.list()!!.toList())
        assertTrue(state.status.value is SandboxStatus.Ready)
    }
}
