package com.pelberio.mika.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.i18n.tr
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings → Sandbox with workspaces of two chats, one of them busy with a task. */
@RunWith(RobolectricTestRunner::class)
class SandboxScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    @Test
    fun clearingAllWorkspacesSkipsTheOneABusyChatUses() {
        SandboxState.get(app).set(SandboxStatus.NotInstalled)
        val dirs = SandboxDirs(app)
        val (idle, busy) = listOf("Plan the trip", ChatViewModel.withAttachments("Sum the table", listOf("/workspace/inbox/a.txt" to 13L))).map { goal ->
            app.conversations.newConversation().also {
                app.conversations.append(it, Turn(goal, "Done.", "succeeded"))
                File(dirs.workspace(it), "inbox/a.txt").apply { parentFile!!.mkdirs() }.writeText("13 bytes here")
            }
        }
        // What TaskService publishes while a run works in that chat.
        app.taskState._activeConversations.value = listOf(busy)
        rule.setContent { SandboxScreen(onBack = {}) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Plan the trip").fetchSemanticsNodes().isNotEmpty() }
        // Each workspace under its chat's title as the drawer shows it, the busy one marked.
        rule.onNodeWithText("Sum the table").assertExists()
        rule.onNodeWithText(tr(R.string.sandbox_usage_busy)).assertExists()
        rule.onNodeWithText(SandboxCopy.CLEAR_ALL).performScrollTo().performClick()
        rule.onAllNodesWithText(SandboxCopy.CLEAR_ALL).onLast().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Plan the trip").fetchSemanticsNodes().isEmpty() }
        assertFalse(dirs.workspace(idle).exists())
        assertTrue(File(dirs.workspace(busy), "inbox/a.txt").isFile)
    }
}
