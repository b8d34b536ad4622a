package com.pelberio.mika.core.trigger

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TriggerEngineTest {
    private val file = Files.createTempDirectory("plans").resolve("triggers.json").toFile()
    private val alarms = mutableListOf<Long?>()
    private val fired = mutableListOf<String>()

    private fun engine(store: TriggerStore = TriggerStore(file), dispatch: (TriggerDefinition, TriggerWindow) -> Unit = { d, w -> fired += "${d.id}@${w.dueAtMs}" }) =
        TriggerEngine(store, { alarms += it }, dispatch = dispatch)

    @Test
    fun aDueSlotIsDispatchedOnceAndTheNextAlarmSet() {
        val store = TriggerStore(file)
        store.upsert(TriggerDefinition("every", "check mail", "t1", nextAtMs = 1_000, intervalMs = 300))
        store.upsert(TriggerDefinition("once", "call mum", "t2", nextAtMs = 1_500))
        val engine = engine(store)

        engine.fire(1_700)
        engine.fire(1_700)

        assertEquals(listOf("every@1000", "once@1500"), fired)
        // The repeating plan moves past the missed slots to the next one; the one-shot is switched off.
        assertEquals(1_900L, store.get("every")!!.nextAtMs)
        assertFalse(store.get("once")!!.enabled)
        // While the dispatched slot is in flight, the engine looks again after its retry interval.
        assertEquals(61_700L, alarms.last())
        assertEquals(setOf(TriggerWindowState.Dispatched), TriggerStore(file).windows().map { it.state }.toSet())
    }

    @Test
    fun aClaimBeforeARestartIsNeverDispatchedAgain() {
        TriggerStore(file).upsert(TriggerDefinition("once", "call mum", "t2", nextAtMs = 1_000))
        // The process dies inside dispatch: the window stays Claimed on disk.
        runCatching { engine(TriggerStore(file)) { _, _ -> throw Error("killed") }.fire(1_000) }

        val restarted = TriggerStore(file)
        engine(restarted).rearm(2_000)
        engine(restarted).fire(2_000)

        assertEquals(emptyList<String>(), fired)
        assertEquals(TriggerWindowState.Unknown, restarted.windows().single().state)
    }
}
