package com.pelberio.mika.ui.viewer

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.ui.theme.MikaTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileViewerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aFileACommandWritesInTheWorkspaceShowsInTheViewer() {
        val dirs = SandboxDirs(File(rule.activity.filesDir, "sandbox"), File("stubs/sandbox/mikarun").absoluteFile)
        val sandbox = AndroidSandbox(dirs, { SandboxStatus.Ready(false, "x86_64", "test") }, { emptyList() })
        runBlocking { sandbox.run("c1", listOf("python3", "-c", "open('result.txt','w').write('sum is 42')"), null, 10_000, {}) }
        val file = File(dirs.workspace("c1"), "result.txt")
        rule.setContent { MikaTheme { FileViewerScreen(Uri.fromFile(file), file.name, ViewerKind.of(file.name), onBack = {}) } }
        rule.onNodeWithText("sum is 42").assertExists()
    }
}
