package com.pelberio.mika.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.memory.MemoryStatus
import com.pelberio.mika.i18n.initI18n
import com.pelberio.mika.memory.MemoryRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MemoryViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>().also { initI18n(it) }
    private val runtime = MemoryRuntime.of(app)
    private fun vm() = MemoryViewModel(runtime, CoroutineScope(Dispatchers.Unconfined), toolNames = { setOf("memory_search") })

    @Test
    fun memoriesAreAddedFoundPinnedReviewedAndRefused() {
        val vm = vm()
        vm.add(MemoryKind.fact, "Lives in Lisbon", listOf("city"))
        vm.add(MemoryKind.preference, "Prefers tea", emptyList())
        vm.setPinned(vm.ui.value.rows.first { it.content == "Prefers tea" }.id, true)
        assertEquals(listOf("Prefers tea", "Lives in Lisbon"), vm.ui.value.rows.map { it.content })

        vm.search("city")
        assertEquals(listOf("Lives in Lisbon"), vm.ui.value.rows.map { it.content })

        // A memory learned after a run waits for review until it is kept.
        val learned = runtime.store.add(MemoryKind.fact, "Has a dog", emptyList(), MemorySource("user_said", "my dog", null, 0, null)).getOrThrow()
        runtime.store.update((learned as com.pelberio.mika.core.memory.Change.Added).item.id) { it.copy(status = MemoryStatus.pending) }
        vm.search("")
        assertEquals(1, vm.ui.value.pendingCount)
        vm.approve(vm.ui.value.pending.single().id)
        assertEquals(0, vm.ui.value.pendingCount)

        vm.add(MemoryKind.fact, "x".repeat(201), emptyList())
        assertNotNull(vm.ui.value.message)
    }

    @Test
    fun anImportedSkillWaitsForReviewAndStartsOnTrial() {
        val vm = vm()
        val md = "---\nname: tea-order\ndescription: Orders tea\n---\n## When to use\nOrdering tea\n## Before you start\nNone\n" +
            "## Steps\n1. Use `memory_search`\n## Check\nTea is ordered\n## If it goes wrong\nAsk\n"
        // A skill that names a tool the agent lacks is refused with a reason.
        assertNotNull(vm.importSkill(md.replace("memory_search", "tea_machine")))
        val problem = vm.importSkill(md)
        assertNull(problem, problem)
        val draft = vm.ui.value.skills.drafts.single()
        assertEquals(true, draft.imported)

        vm.approveSkill(draft.id)
        val skill = vm.ui.value.skills.installed.single()
        assertEquals(listOf("tea-order", true), listOf(skill.name, skill.trial))

        // Switched off, it stays off on a fresh page and the agent is no longer offered it.
        vm.suspendSkill(skill.name)
        assertEquals(true, vm().ui.value.skills.installed.single().suspended)
        assertEquals(emptyList<Any>(), GuideCatalog(null, runtime.skills).items)
    }
}
