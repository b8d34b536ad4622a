package com.pelberio.mika.task

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.BehindTheGate
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.FeatureFlags
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the models of a run behind the licence gate are given, and the Vision and Light models the user set. */
@RunWith(RobolectricTestRunner::class)
class RunModelRolesTest {
    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    /** Gives [role] the stand-in's [model], as model setup does. */
    private fun use(role: ModelRole, model: String, vision: Boolean) {
        val main = app.providers.configFor(ModelRole.Main)!!
        app.providers.use(role, main.providerId, model, Capabilities(toolCalls = true, vision = vision, contextTokens = 128_000))
    }

    private fun run(gate: BehindTheGate, conversation: String, goal: String): Pair<TaskState, List<RunEvent>> = runBlocking {
        val run = TaskRun(conversation, goal, gate.service, CoroutineScope(Dispatchers.Default), 0, false)
        run.execute(emptyList()) to RunStore(app).events(run.runId.value!!)
    }

    /** Shares a screen of the app "Shop" showing "Buy" with [conversation]; its id. */
    private fun share(conversation: String): String {
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val screen = UserScreen(null, "Shop", "com.shop", 0, false, listOf(UserScreen.Line(10, 20, "Buy")))
        return runBlocking { app.userScreens.save(conversation, CapturedScreen(jpeg.toByteArray(), screen, emptyList())) }.id
    }

    @Test
    fun aSharedScreenReachesTheModelAsItsTagAndTextNotAsMarkup() = BehindTheGate(app).use { gate ->
        val cid = app.conversations.newConversation()
        val id = share(cid)
        val (end, _) = run(gate, cid, "[screen:$id] What is this?")
        // The stand-in answers with the first line it was given.
        val answer = (end as TaskState.Succeeded).answer
        assertTrue(answer, answer.startsWith("You said: [User's screen $id · Shop · ") && answer.endsWith("] What is this?"))
    }

    @Test
    fun aQuestionAboutASharedScreenGoesToTheVisionModelTheUserSet() = BehindTheGate(app).use { gate ->
        use(ModelRole.Vision, "stub-vision", vision = true)
        val cid = app.conversations.newConversation()
        val id = share(cid)
        val (end, _) = run(gate, cid, "[screen:$id] What colour is it?\nview_user_screen {\"id\": \"$id\", \"question\": \"What colour is it?\"}")
        // The main model cannot see: the question went to the vision model, whose answer the tool brings back.
        assertTrue(end.toString(), end is TaskState.Succeeded && "\"seen\":\"" in end.answer && "You said: What colour is it?" in end.answer)
        val used = app.usage.report(LocalDate.now(), LocalDate.now(), emptyList()).providers.flatMap { p -> p.models.map { it.model } }
        assertTrue(used.toString(), "stub-vision" in used)
    }

    @Test
    fun aStepTheRouterSendsToTheLightModelIsTakenFromIt() = BehindTheGate(app).use { gate ->
        use(ModelRole.Light, "stub-vision", vision = false)
        FeatureFlags.get(app).setSpeed(SpeedFlags(lightSteps = true))
        val (end, events) = run(gate, app.conversations.newConversation(), "skill_search {\"query\": \"tea\"}")
        assertTrue(end.toString(), end is TaskState.Succeeded)
        val replies = events.filterIsInstance<RunEvent.ModelReply>().map { Triple(it.model, it.role, it.tool) }
        // The light model's tool call is taken; its answer without one goes to the main model.
        assertEquals(Triple("stub-vision", "light", "skill_search"), replies.first())
        assertEquals(Triple("stub-chat", "main", null), replies.last())
    }
}
