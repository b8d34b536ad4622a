package com.pelberio.mika.task

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.Stubs
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.MemoryExtractor
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.NoteKind
import com.pelberio.mika.core.memory.Utterances
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.tool.ToolInfo
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.settings.MemorySwitches
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RunLearningTest {
    private val skills = MapSkills()
    private val store = MemoryStore(File(Files.createTempDirectory("learn").toFile(), "memories.json"))
    private val tap = object : ToolInfo {
        override val name = "phone_tap"
        override val verb = Verb.Tap
        override val batchable = true
        override val label: String? = null
        override val routable = true
        override val capability = "phone"
    }

    private fun learning(): RunLearning {
        initI18n(ApplicationProvider.getApplicationContext())
        val port = Stubs.port("stubs/llm/llm_stub.py", "--port", "0")
        val model = OpenAiCompatModel("http://127.0.0.1:$port/v1", "sk-test", "stub-chat",
            Capabilities(toolCalls = true, vision = false, contextTokens = 32_000), OkHttpClient())
        return RunLearning(MemorySwitches(true, true, true), store, skills, GuideCatalog(null, skills),
            MemoryExtractor(model), SkillDrafter(model), { "d1" })
    }

    private fun aftermath(goal: String, said: List<String>, end: TaskState, events: List<RunEvent>) = RunAftermath(
        "c1", "r1", goal, RunOrigin.Ui, end, RunOutcome.Done, Utterances(said), emptyList(), listOf("m0"),
        ToolIndex(listOf(tap)), setOf("phone_tap"), null, { events },
    )

    @Test
    fun aDoneRunSavesWhatTheUserSaidAndDraftsASkill() = runBlocking {
        val md = "---\\nname: order-coffee\\ndescription: Order a coffee\\n---\\n## When to use\\nx\\n## Before you start\\nx\\n" +
            "## Steps\\nUse `phone_tap`.\\n## Check\\nx\\n## If it goes wrong\\nx"
        val goal = """order coffee
            |draft_skill {"markdown":"$md"}""".trimMargin()
        val said = listOf("我不喝加糖的", """remember {"kind":"preference","content":"用户不喝加糖的","quote":"我不喝加糖的"}""")
        val done = listOf(RunEvent.ToolResult(1, "model", "c", "phone_tap", 1, 1, "{}"))
        val notes = learning().learn(aftermath(goal, said, TaskState.Succeeded("ok"), done))

        assertEquals(listOf("用户不喝加糖的"), store.items.value.map { it.content })
        assertEquals(listOf(NoteKind.Saved), notes.memoryNotes.map { it.kind })
        assertEquals(listOf("m0"), notes.usedMemory)
        assertEquals(SkillStatus.pending, skills.drafts().getValue("d1").status)
        assertEquals(listOf("New skill learned: Order a coffee" to "d1"), notes.skillNotes.map { it.text to it.draftId })
    }

    @Test
    fun aFailedRunSuspendsTheTrialSkillItUsedAndDraftsNothing() = runBlocking {
        skills.put(PersonalSkill("order-tea", "x", SkillStatus.trial, null, null, 0, emptyList()))
        val events = listOf(RunEvent.SkillUsed(1, "order-tea"), RunEvent.SkillUsed(2, "order-tea"),
            RunEvent.ToolResult(1, "model", "c", "phone_tap", 3, 1, "{}"))
        val notes = learning().learn(aftermath("order tea", listOf("来杯茶"), TaskState.Failed("no", FailKind.GaveUp), events))

        assertEquals(SkillStatus.suspended, skills.get("order-tea")?.status)
        assertEquals(listOf(listOf("failed")), skills.list().map { it.outcomes })
        assertEquals(listOf("order-tea"), notes.skillNotes.map { it.suspended })
        assertEquals(emptyMap<String, PersonalSkill>(), skills.drafts())
        assertEquals(emptyList<Any>(), store.items.value)
    }

    private class MapSkills : PersonalSkills {
        private val byName = linkedMapOf<String, PersonalSkill>()
        private val pending = linkedMapOf<String, PersonalSkill>()
        override fun list() = byName.values.toList()
        override fun get(name: String) = byName[name]
        override fun put(s: PersonalSkill) { byName[s.name] = s }
        override fun update(name: String, transform: (PersonalSkill) -> PersonalSkill?) =
            byName[name]?.let(transform)?.also { put(it) }
        override fun remove(name: String) { byName.remove(name) }
        override fun drafts(): Map<String, PersonalSkill> = pending
        override fun putPending(id: String, s: PersonalSkill) { pending[id] = s }
        override fun pending() = pending.values.toList()
        override fun approve(id: String, editedMarkdown: String?) = pending.remove(id)!!.also { put(it) }
        override fun reject(id: String) { pending.remove(id) }
    }
}
