package com.pelberio.mika.cap.sandbox

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Commands run for real on this machine through the launcher stand-in stubs/sandbox/mikarun. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidSandboxTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dirs = SandboxDirs(File(context.filesDir, "sandbox"), File("stubs/sandbox/mikarun").absoluteFile)

    private fun sandbox(exporter: ShareExporter? = null) = AndroidSandbox(
        dirs, { SandboxStatus.Ready(false, "x86_64", "test") }, { emptyList() }, exporter = exporter?.let { it::export },
    )

    @Test
    fun aCommandRunsAndReturnsItsOutputAndExitCode() = runBlocking {
        val r = sandbox().run("c1", listOf("python3", "-c", "import sys; print(6*7); sys.exit(3)"), "/workspace/sub", 10_000, {})
        assertEquals("42\n", r.output)
        assertEquals(3, r.exitCode)
        assertTrue(File(dirs.workspace("c1"), "sub").isDirectory)
    }

    @Test
    fun aCommandPastItsTimeLimitEndsWith124() = runBlocking {
        val r = sandbox().run("c1", listOf("sleep", "5"), null, 1_000, {})
        assertEquals(124, r.exitCode)
        assertTrue(r.timedOut)
    }

    @Test
    fun anImportedAttachmentIsVisibleToACommand() = runBlocking {
        val picked = File(context.cacheDir, "notes.txt").apply { writeText("hello from the user") }
        val imported = importAttachments(context, "c2", listOf(Uri.fromFile(picked).toString()))
        assertEquals(listOf("/workspace/inbox/notes.txt" to 19L), imported.added)
        val r = sandbox().run("c2", listOf("cat", "inbox/notes.txt"), null, 10_000, {})
        assertEquals("hello from the user", r.output)
    }

    @Test
    fun sharingAWorkspaceFileExportsItToDownloads() = runBlocking {
        // Robolectric has no MediaStore: the first row inserted gets id 1, and its bytes are caught here.
        val exported = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), exported,
        )
        val sandbox = sandbox(ShareExporter(context))
        sandbox.run("c3", listOf("sh", "-c", "echo report > out.txt"), null, 10_000, {})
        val saved = sandbox.share(File(dirs.workspace("c3"), "out.txt"), "report.txt")
        assertEquals("Download/Mika/report.txt", saved)
        assertEquals("report\n", exported.toString())
    }
}
