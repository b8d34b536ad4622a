package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.verify.EvidenceLedger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.atomic.AtomicInteger

/**
 * Writes what the executor's actions did to the run's [sink]: results, events, confirmations and screens.
 * [savesScreens]: the sink keeps the screens saved with [saveFrame].
 */
class ActionRecorder(
    private val sink: RunSink,
    val savesScreens: Boolean = false,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val shots = AtomicInteger()

    /** The evidence ledger's size when the last writing action ran: what was read before it may be stale. */
    @Volatile var changeMark: Int = -1
        private set

    fun now(): Long = clock()

    fun event(e: RunEvent) = sink.event(e)

    fun result(
        step: Int,
        name: String,
        verb: Verb?,
        presented: JsonObject,
        record: JsonObject,
        changed: Boolean?,
        frameId: Int?,
        durationMs: Long,
        source: String,
        id: String,
        waitMs: Long = 0,
    ) {
        val extra = listOfNotNull(
            changed?.let { "changed" to JsonPrimitive(it) },
            frameId?.let { "frameId" to JsonPrimitive(it) },
            waitMs.takeIf { it > 0 }?.let { "waitMs" to JsonPrimitive(it) },
        )
        val kept = Redactor.result(verb, JsonObject(presented + record + extra))
        event(RunEvent.ToolResult(step, source, id, name, now(), durationMs, kept.toString()))
    }

    /** Records what the run's tools observed since the ledger stood at [mark], as the run's evidence. */
    fun observed(ledger: EvidenceLedger, mark: Int) = ledger.all.drop(mark).forEach { (step, _, o) ->
        event(RunEvent.Observed(now(), step, o.kind, o.text, o.trust == Trust.Untrusted, o.place, o.title))
    }

    fun noteChange(mark: Int) {
        changeMark = mark
    }

    /** The id of the next screen handed out. */
    fun nextShot(): Int = shots.incrementAndGet()

    /** Saves [frame] with the run's media and returns its id. */
    fun saveFrame(frame: ByteArray): Int = nextShot().also { sink.media(it, frame) }

    /** A confirmation the action needed: [kind] is "required" or "mismatch". */
    fun confirmation(hit: Irreversible, kind: String) =
        event(RunEvent.State(now(), "confirmation_$kind", "${hit.action.name} ${hit.matched}"))
}
