package com.pelberio.mika.core.knowledge

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** App notes in one JSON file: drafts awaiting review and the notes in use, at most one in use per app. */
class AppKnowledgeStore(private val file: File) : AppKnowledgeDraftStore {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(AppKnowledge.serializer())
    private var notes: List<AppKnowledge> = runCatching { json.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyList())

    @Synchronized override fun all(): List<AppKnowledge> = notes

    @Synchronized override fun inUse(appName: String): AppKnowledge? =
        notes.firstOrNull { it.appName == appName && it.stage != AppKnowledgeStage.Draft }

    /** A draft the same as one already waiting or in use is not kept again. */
    @Synchronized override fun putPending(draft: AppKnowledge): Boolean {
        if (notes.any { it.appName == draft.appName && it.markdown == draft.markdown }) return false
        save(notes + draft.copy(stage = AppKnowledgeStage.Draft))
        return true
    }

    /** A verified run of notes on trial makes them verified. */
    @Synchronized override fun recordTrial(name: String, ok: Boolean) {
        if (ok) save(notes.map { if (it.appName == name && it.stage == AppKnowledgeStage.Trial) it.copy(stage = AppKnowledgeStage.Verified) else it })
    }

    /** Takes draft [id] into use on trial, in place of the notes it revises. */
    @Synchronized fun approve(id: String) {
        val draft = notes.firstOrNull { it.id == id && it.stage == AppKnowledgeStage.Draft } ?: return
        save(notes.filter { it.id != id && !(it.appName == draft.appName && it.stage != AppKnowledgeStage.Draft) } +
            draft.copy(stage = AppKnowledgeStage.Trial))
    }

    @Synchronized fun reject(id: String) = save(notes.filter { it.id != id })

    private fun save(next: List<AppKnowledge>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(serializer, next))
        check(tmp.renameTo(file)) { "could not save app notes" }
        notes = next
    }
}
