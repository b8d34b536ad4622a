package com.pelberio.mika.cap.sandbox

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.ui.MainActivity
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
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
        // A root tree's links point inside the guest: a shell to busybox by its guest path, a folder to a folder.
        File(tree, "bin/busybox").apply { parentFile!!.mkdirs() }.writeText("#!/bin/true\n")
        Files.createSymbolicLink(File(tree, "bin/sh").toPath(), Paths.get("/bin/busybox"))
        Files.createSymbolicLink(File(tree, "sbin").toPath(), Paths.get("bin"))
        System.setProperty("mika.sandbox.rootfs", tree.path)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val state = SandboxState.get(app)
        assertEquals("3.20.3", (withTimeout(20_000) { state.status.first { it is SandboxStatus.Ready } } as SandboxStatus.Ready).baseVersion)
        val rootfs = SandboxDirs(app).rootfs
        assertEquals(Paths.get("/bin/busybox"), Files.readSymbolicLink(File(rootfs, "bin/sh").toPath()))
        assertEquals(Paths.get("bin"), Files.readSymbolicLink(File(rootfs, "sbin").toPath()))
        File(rootfs, "leftover").writeText("from a run")
        state.rebuild(app)
        assertEquals(listOf("bin", "etc", "sbin"), rootfs.list()!!.sorted())
        assertTrue(state.status.value is SandboxStatus.Ready)
    }
}
