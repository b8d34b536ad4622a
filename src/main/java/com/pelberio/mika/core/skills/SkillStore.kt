package com.pelberio.mika.core.skills

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The user's skills in one JSON file: the skills in use, drafts by id, and for each skill the
 * version it had before its last change, which [restore] brings back.
 */
class SkillStore(private val file: File, private val clock: () -> Long = System::currentTimeMillis) : PersonalSkills {
    @Serializable
    private data class Data(
        val skills: List<PersonalSkill> = emptyList(),
        val drafts: Map<String, PersonalSkill> = emptyMap(),
        val previous: Map<String, PersonalSkill> = emptyMap(),
    )

    private val json = Json { ignoreUnknownKeys = true }
    private var data = if (!file.exists()) Data() else runCatching { json.decodeFromString(Data.serializer(), file.readText()) }
        .getOrElse { runCatching { file.copyTo(File(file.path + ".bak"), overwrite = true) }; Data() }

    @Synchronized override fun list(): List<PersonalSkill> = data.skills
    @Synchronized override fun get(name: String): PersonalSkill? = data.skills.firstOrNull { it.name == name }

    /** Keeps [s], the version it replaces kept as the one to restore. */
    @Synchronized override fun put(s: PersonalSkill) {
        val old = get(s.name)
        save(data.copy(
            skills = data.skills.filter { it.name != s.name } + s,
            previous = if (old != null && old.markdown != s.markdown) data.previous + (s.name to old) else data.previous,
        ))
    }

    @Synchronized override fun update(name: String, transform: (PersonalSkill) -> PersonalSkill?): PersonalSkill? {
        val next = get(name)?.let(transform) ?: return null
        save(data.copy(skills = data.skills.map { if (it.name == name) next else it }))
        return next
    }

    @Synchronized override fun remove(name: String) =
        save(data.copy(skills = data.skills.filter { it.name != name }, previous = data.previous - name))

    @Synchronized override fun drafts(): Map<String, PersonalSkill> = data.drafts
    @Synchronized override fun putPending(id: String, s: PersonalSkill) = save(data.copy(drafts = data.drafts + (id to s)))
    @Synchronized override fun pending(): List<PersonalSkill> = data.drafts.values.toList()

    @Synchronized override fun revisions(name: String): List<SkillRevision> =
        listOfNotNull(data.previous[name]?.let { SkillRevision(it.name, it.name, it.createdAt) })

    /** Swaps skill [revision] (its name) with the version it had before. */
    @Synchronized override fun restore(revision: String): Boolean {
        val old = data.previous[revision] ?: return false
        val now = get(revision)
        save(data.copy(
            skills = data.skills.filter { it.name != revision } + old,
            previous = if (now != null) data.previous + (revision to now) else data.previous - revision,
        ))
        return true
    }

    /** Takes draft [id] into use on trial, with the user's [editedMarkdown] when given. */
    @Synchronized override fun approve(id: String, editedMarkdown: String?): PersonalSkill {
        val draft = checkNotNull(data.drafts[id]) { "no draft $id" }
        val skill = draft.copy(
            markdown = editedMarkdown?.let { PersonalSkills.withName(it, draft.name) } ?: draft.markdown,
            status = SkillStatus.trial,
            createdAt = clock(),
        )
        save(data.copy(drafts = data.drafts - id))
        put(skill)
        return skill
    }

    @Synchronized override fun reject(id: String) = save(data.copy(drafts = data.drafts - id))

    private fun save(next: Data) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(Data.serializer(), next))
        check(tmp.renameTo(file)) { "could not save skills" }
        data = next
    }
}
