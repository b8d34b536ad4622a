package com.pelberio.mika.capsule

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.takeover.Takeover
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CapsuleModelTest {
    init { initI18n(ApplicationProvider.getApplicationContext()) }

    private fun run(key: String, state: TaskState) =
        CapsuleRun(key, "c-$key", state, Takeover.Stage.None, "goal $key", null, "r-$key")

    private fun inputs(vararg runs: CapsuleRun, mode: CapsuleMode = CapsuleMode.DuringTasks, inMika: Boolean = false) =
        CapsuleInputs(runs.toList(), mode, inMika, unlocked = true, overlayUsable = true, expanded = false, kept = null)

    @Test
    fun runsNeedingTheUserComeFirstAndTakeoversQueue() {
        val model = CapsuleModel()
        val takeover = TaskState.WaitingTakeover("login", "Sign in")
        val view = model.update(inputs(run("a", TaskState.Running(1, "Opening the app")), run("b", takeover), run("c", takeover)), 0)

        view as CapsuleView.Shown
        assertEquals(listOf(CapsuleKind.NeedTakeover, "b", 3, 2), listOf(view.kind, view.runKey, view.count, view.needCount))
        assertEquals(
            listOf("b" to 0, "c" to 1, "a" to 0),
            model.cardRuns().map { it.run.key to it.ahead },
        )
        assertEquals(CapsuleKind.NeedStep, model.cardRuns()[1].kind)
        assertEquals("Opening the app", model.cardRuns()[2].line)
    }

    @Test
    fun aFinishedRunLingersThenTheCapsuleHides() {
        val model = CapsuleModel()
        val done = run("a", TaskState.Succeeded("ok"))
        assertEquals(CapsuleKind.Done, (model.update(inputs(done), 1_000) as CapsuleView.Shown).kind)
        assertEquals(1_000 + CapsuleModel.LINGER_MS, model.nextChangeAt)
        assertEquals(CapsuleView.Hidden, model.update(inputs(done), 1_000 + CapsuleModel.LINGER_MS))
        // Always on: the idle ball stays, except over Mika itself or when switched off.
        assertEquals(CapsuleKind.Idle, (model.update(inputs(done, mode = CapsuleMode.Always), 20_000) as CapsuleView.Shown).kind)
        assertEquals(CapsuleView.Hidden, model.update(inputs(run("b", TaskState.Running(1)), inMika = true), 20_000))
        assertEquals(CapsuleView.Hidden, model.update(inputs(run("b", TaskState.Running(1)), mode = CapsuleMode.Off), 20_000))
    }
}
