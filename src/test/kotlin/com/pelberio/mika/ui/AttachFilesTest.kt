package com.pelberio.mika.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.sandbox.importAttachments
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AttachFilesTest {
    @Test
    fun aSentAttachmentTheAppCannotShowOpensInAnotherAppFromTheWorkspaceUntilItIsGone() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val picked = File(context.cacheDir, "notes.docx").apply { writeText("hello") }
        val path = importAttachments(context, "c1", listOf(Uri.fromFile(picked).toString())).added.single().first
        assertTrue(AttachFiles.openSent(context, "c1", path) { _, _ -> error("not shown in the app") })
        val view = shadowOf(context).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://ink.suoyi.assistant.updates/workspace/c1/inbox/notes.docx", view.data.toString())
        File(SandboxDirs(context).workspace("c1"), "inbox/notes.docx").delete()
        assertFalse(AttachFiles.openSent(context, "c1", path) { _, _ -> })
    }
}
