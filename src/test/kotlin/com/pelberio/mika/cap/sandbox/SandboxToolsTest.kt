package com.pelberio.mika.cap.sandbox

import android.app.Application
import com.pelberio.mika.core.cap.sandbox.SandboxGroup
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The sandbox tools as the model calls them, over the launcher stand-in stubs/sandbox/mikarun. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SandboxToolsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dirs = SandboxDirs(File(context.filesDir, "sandbox"), File("stubs/sandbox/mikarun").absoluteFile)
    private val tools = ToolDispatcher(SandboxGroup.tools, ToolConfig(conversationId = "c1",
        sandboxRunner = AndroidSandbox(dirs, { SandboxStatus.Ready(false, "x86_64", "test") }, { emptyList() })))

    private fun call(name: String, args: String) = runBlocking { tools.execute(Part.ToolCall("c", name, args)) }.content

    @Test
    fun filesWrittenAndFoundInTheWorkspaceAndPathsOutsideRefused() {
        assertEquals(JsonPrimitive(true), call("write_file", """{"path":"notes/a.txt","content":"one\ntwo apples\n"}""")["ok"])
        assertEquals(JsonPrimitive("two apples\n"), call("run_command", """{"command":"grep apples a.txt","cwd":"/workspace/notes"}""")["output"])
        assertEquals("[\"/workspace/notes/a.txt:2: two apples\"]", call("search_files", """{"pattern":"app"}""")["matches"].toString())
        assertEquals(JsonPrimitive("path_outside_workspace"), call("read_file", """{"path":"/workspace/../etc/passwd"}""")["error"])
        assertEquals(JsonPrimitive("path_outside_workspace"), call("write_file", """{"path":"/opt/mika/skills/x","content":"x"}""")["error"])
    }

    @Test
    fun aCommandPastItsTimeLimitEndsWith124AndSaysSo() {
        val r = call("run_command", """{"command":"sleep 5","timeoutSec":1}""")
        assertEquals(JsonPrimitive(124), r["exitCode"])
        assertEquals(JsonPrimitive(false), r["ok"])
        assertTrue(r["hint"].toString(), "time limit" in r["hint"].toString())
    }

    @Test
    fun longOutputIsClippedAndKeptWholeInTheWorkspace() {
        val r = call("run_command", """{"command":"seq 1 20000"}""")
        val saved = (r["fullOutputPath"] as JsonPrimitive).content
        assertEquals("/workspace/.mika/out-1.txt", saved)
        assertEquals((1..20000).joinToString("\n", postfix = "\n"), File(dirs.workspace("c1"), ".mika/out-1.txt").readText())
        assertTrue(r["output"].toString().startsWith("\"1\\n2\\n") && r["output"].toString().endsWith("20000\\n\""))
    }
}
