package com.pelberio.mika.core.trigger

import java.io.File
import kotlinx.serialization.json.Json

/** Plans and their windows in one JSON file; every change is written before it returns. */
class TriggerStore(private val file: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private var data: TriggerSnapshot = read()

    @Synchronized fun snapshot(): TriggerSnapshot = data
    @Synchronized fun all(): List<TriggerDefinition> = data.triggers
    @Synchronized fun get(id: String): TriggerDefinition? = data.triggers.firstOrNull { it.id == id }
    @Synchronized fun windows(): List<TriggerWindow> = data.windows

    @Synchronized fun upsert(def: TriggerDefinition) =
        save(data.copy(triggers = data.triggers.filter { it.id != def.id } + def))

    @Synchronized fun remove(id: String) =
        save(TriggerSnapshot(data.triggers.filter { it.id != id }, data.windows.filter { it.triggerId != id }))

    @Synchronized fun mark(key: String, state: TriggerWindowState, reason: String? = null) =
        save(data.copy(windows = data.windows.map { if (it.key == key) it.copy(state = state, reason = reason) else it }))

    /**
     * Claims every enabled plan due by [nowMs] that [eligible] admits: a Claimed window is stored for its
     * slot and the plan moves on to its next time (a one-shot plan is switched off) in the same write,
     * so a slot is never handed out twice.
     */
    @Synchronized fun claimDue(nowMs: Long, eligible: (TriggerDefinition) -> Boolean): List<TriggerWindow> {
        val due = data.triggers.filter { it.enabled && it.nextAtMs <= nowMs && eligible(it) && !it.slotTaken(data.windows) }
        if (due.isEmpty()) return emptyList()
        val claimed = due.map { def ->
            val missed = def.intervalMs?.takeIf { it > 0 }?.let { (nowMs - def.nextAtMs) / it } ?: 0L
            TriggerWindow(def.id, def.nextAtMs, nowMs, missed)
        }
        val advanced = data.triggers.map { def -> if (def in due) advance(def, nowMs) else def }
        save(TriggerSnapshot(advanced, data.windows + claimed))
        return claimed
    }

    private fun advance(def: TriggerDefinition, nowMs: Long): TriggerDefinition {
        val interval = def.intervalMs
        return when {
            def.calendarTime != null && def.calendarZone != null ->
                def.copy(nextAtMs = nextCalendarAt(def.calendarTime, def.calendarZone, def.calendarDays, nowMs))
            interval != null && interval > 0 -> def.copy(nextAtMs = upcoming(def, nowMs + 1, 1).first())
            else -> def.copy(enabled = false)
        }
    }

    private fun save(next: TriggerSnapshot) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(TriggerSnapshot.serializer(), next))
        if (!tmp.renameTo(file)) error("could not save plans")
        data = next
    }

    private fun read(): TriggerSnapshot = runCatching {
        json.decodeFromString(TriggerSnapshot.serializer(), file.readText())
    }.getOrDefault(TriggerSnapshot(emptyList(), emptyList()))
}
