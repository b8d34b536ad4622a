package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.R
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.general.SkillSave
import com.pelberio.mika.core.knowledge.AppKnowledge
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemoryRejected
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.memory.MemoryStatus
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.SkillImport
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.settings.MemorySwitches
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The memory page's segments, in the order of its segmented control. */
enum class Segment { Memories, Skills, Pending }

/** One memory as the page lists it; [source] is what the user said when it was kept. */
data class Row(
    val id: String,
    val kind: MemoryKind,
    val content: String,
    val keywords: List<String>,
    val pinned: Boolean,
    val source: String,
    val replaces: String?,
)

/** A skill, or a skill draft (its [id] is then the draft id), as the skills section shows it. */
data class SkillRow(
    val id: String,
    val name: String,
    val display: String,
    val description: String,
    val markdown: String,
    val imported: Boolean,
    val userCreated: Boolean,
    val suspended: Boolean,
    val trial: Boolean,
    val recent: List<String>,
    val canRestore: Boolean,
    val changedLines: List<String>,
)

/** App notes as the skills section shows them; [revision] when a draft would replace notes in use. */
data class AppKnowledgeRow(
    val id: String,
    val name: String,
    val stage: AppKnowledgeStage?,
    val replaced: Boolean,
    val revision: Boolean,
    val changedLines: List<String>,
    val markdown: String,
)

data class SkillsUi(
    val drafts: List<SkillRow> = emptyList(),
    val installed: List<SkillRow> = emptyList(),
    val appKnowledge: List<AppKnowledgeRow> = emptyList(),
)

data class MemoryUi(
    val segment: Segment = Segment.Memories,
    val query: String = "",
    val rows: List<Row> = emptyList(),
    val pending: List<Row> = emptyList(),
    val pendingCount: Int = 0,
    val skills: SkillsUi = SkillsUi(),
    val switches: MemorySwitches = MemorySwitches(useMemory = true, autoRemember = true, learnSkills = true),
    val message: String? = null,
    /** 0 = no clearing asked, 1 = first warning shown, 2 = final warning shown. */
    val clearStage: Int = 0,
    val brokenNotice: String? = null,
)

/** The memory page over the process's [runtime]: memories, pending ones, skills, app notes and switches. */
class MemoryViewModel(
    private val runtime: MemoryRuntime,
    private val scope: CoroutineScope,
    private val toolNames: () -> Set<String> = { knownTools().mapTo(HashSet()) { it.name } },
) {
    private val _ui = MutableStateFlow(MemoryUi())
    val ui: StateFlow<MemoryUi> = _ui.asStateFlow()

    init {
        refresh()
    }

    fun select(segment: Segment) {
        _ui.update { it.copy(segment = segment) }
    }

    fun search(query: String) {
        _ui.update { it.copy(query = query) }
        refresh()
    }

    fun add(kind: MemoryKind, content: String, keywords: List<String>) =
        told(runtime.store.add(kind, content, keywords, MemorySource("manual", "", null, runtime.store.clock(), null)))

    fun edit(id: String, content: String, keywords: List<String>) =
        told(runtime.store.update(id) { it.copy(content = content, keywords = keywords) })

    fun setPinned(id: String, pinned: Boolean) = told(runtime.store.update(id) { it.copy(pinned = pinned) })

    fun delete(id: String) = change { runtime.store.remove(id) }

    /** Keeps a pending memory. */
    fun approve(id: String) = told(runtime.store.update(id) { it.copy(status = MemoryStatus.active) })

    fun reject(id: String) = delete(id)

    fun dismissMessage() = _ui.update { it.copy(message = null) }

    fun requestClear() = _ui.update { it.copy(clearStage = 1) }

    fun cancelClear() = _ui.update { it.copy(clearStage = 0) }

    /** The first confirmation leads to the final one; the final one forgets every memory. */
    fun confirmClear() {
        if (_ui.value.clearStage < 2) {
            _ui.update { it.copy(clearStage = 2) }
            return
        }
        _ui.update { it.copy(clearStage = 0) }
        scope.launch(Dispatchers.IO) {
            runtime.wipeAll()
            refresh()
        }
    }

    fun setSwitches(change: (MemorySwitches) -> MemorySwitches) {
        runtime.setSwitches(change(runtime.switches.value))
        refresh()
    }

    fun approveSkill(id: String, markdown: String? = null) = change { runtime.skills.approve(id, markdown) }

    fun rejectSkill(id: String) = change { runtime.skills.reject(id) }

    fun setSkillSuspended(name: String, suspended: Boolean) = change {
        runtime.skills.update(name) { it.copy(status = if (suspended) SkillStatus.suspended else SkillStatus.active) }
    }

    fun suspendSkill(name: String) = setSkillSuspended(name, true)

    fun restoreSkill(name: String) = setSkillSuspended(name, false)

    fun restorePreviousSkill(name: String) = change { runtime.skills.restore(name) }

    fun deleteSkill(name: String) = change { runtime.skills.remove(name) }

    /** Takes a shared SKILL.md in as a draft for review; the problem to show when it is refused, else null. */
    fun importSkill(text: String): String? {
        // No guides are bundled with the app, so no name is taken by one.
        return when (val r = SkillImport.prepare(
            text, runtime.skills, emptySet(), toolNames(), null, emptySet(), UUID.randomUUID().toString(), System.currentTimeMillis(),
        )) {
            is SkillImport.Result.Ready -> {
                change { runtime.skills.putPending(r.id, r.skill) }
                null
            }
            is SkillImport.Result.Rejected -> when (r.problem) {
                "draft_pending" -> tr(R.string.skills_import_pending)
                "builtin_name" -> tr(R.string.skills_import_builtin)
                else -> SkillSave.problemText(r.problem)
            }
        }
    }

    fun approveAppDraft(id: String) = change { runtime.appKnowledge.approve(id) }

    fun rejectAppDraft(id: String) = change { runtime.appKnowledge.reject(id) }

    private fun change(block: () -> Unit) {
        runCatching(block).onFailure { e -> _ui.update { it.copy(message = e.message ?: tr(R.string.op_failed)) } }
        refresh()
    }

    /** Shows why a memory change was refused. */
    private fun told(result: Result<*>) {
        result.exceptionOrNull()?.let { e ->
            _ui.update { it.copy(message = (e as? MemoryRejected)?.code?.let(::rejection) ?: tr(R.string.op_failed)) }
        }
        refresh()
    }

    private fun rejection(code: String): String = when (code) {
        "too_long" -> tr(R.string.memory_too_long)
        "sensitive" -> tr(R.string.memory_sensitive)
        "memory_full" -> tr(R.string.memory_full)
        else -> tr(R.string.op_failed)
    }

    private fun refresh() {
        val query = _ui.value.query.trim()
        val items = runtime.store.items.value
        val matches = { m: MemoryItem ->
            query.isEmpty() || m.content.contains(query, true) || m.keywords.any { it.contains(query, true) }
        }
        val pending = items.filter { it.status == MemoryStatus.pending }
        val skills = runtime.skills
        val apps = runtime.appKnowledge.all()
        _ui.update {
            it.copy(
                rows = items.filter { m -> m.status == MemoryStatus.active && matches(m) }
                    .sortedByDescending { m -> m.pinned }.map(::row),
                pending = pending.filter(matches).map(::row),
                pendingCount = pending.size + skills.drafts().size + apps.count { a -> a.stage == AppKnowledgeStage.Draft },
                skills = SkillsUi(
                    drafts = skills.drafts().map { (id, s) -> skillRow(id, s, skills.get(s.replacesDraftOf ?: s.name)?.markdown) },
                    installed = skills.list().map { s -> skillRow(s.name, s, null, skills.revisions(s.name).isNotEmpty()) },
                    appKnowledge = apps.map { a -> appRow(a, apps.firstOrNull { o -> o.id == a.revises }) },
                ),
                switches = runtime.switches.value,
            )
        }
    }

    private fun row(m: MemoryItem) = Row(m.id, m.kind, m.content, m.keywords, m.pinned, m.source?.quote.orEmpty(), m.replaces)

    private fun skillRow(id: String, s: PersonalSkill, before: String?, canRestore: Boolean = false): SkillRow {
        val fields = FrontMatter.parse(s.markdown).first
        return SkillRow(
            id = id,
            name = s.name,
            display = (fields["display"] as? String) ?: s.name,
            description = (fields["description"] as? String).orEmpty(),
            markdown = s.markdown,
            imported = s.source == "imported",
            userCreated = s.source == "user",
            suspended = s.status == SkillStatus.suspended,
            trial = s.status == SkillStatus.trial,
            recent = s.outcomes.takeLast(RECENT),
            canRestore = canRestore,
            changedLines = before?.let { changedLines(it, s.markdown) }.orEmpty(),
        )
    }

    private fun appRow(a: AppKnowledge, revised: AppKnowledge?) = AppKnowledgeRow(
        id = a.id,
        name = a.appName,
        stage = a.stage,
        replaced = false,
        revision = a.revises != null,
        changedLines = revised?.let { changedLines(it.markdown, a.markdown) }.orEmpty(),
        markdown = a.markdown,
    )

    companion object {
        private const val RECENT = 3

        /** Lines only the old text has ("- "), then lines only the new one has ("+ "). */
        fun changedLines(old: String, new: String): List<String> {
            val before = old.lines().filter { it.isNotBlank() }
            val after = new.lines().filter { it.isNotBlank() }
            return before.filter { it !in after }.map { "- $it" } + after.filter { it !in before }.map { "+ $it" }
        }
    }
}

/** Opens the skill [id] in the rows that expand, or closes it when it is the open one. */
fun MutableState<String?>.toggleSkillView(id: String) {
    value = if (value == id) null else id
}
