package com.pelberio.mika.record

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.record.Redactor
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RunStoreTest {
    private val dir = Files.createTempDirectory("runs").toFile()
    private var now = 1_700_000_000_000L
    private val store = RunStore(dir, { null }, 2, { now }, { it })

    /** A run's events come back from disk, update run.json, and its metrics land on close and carry the judged outcome beside the ended one. */
    @Test
    fun recordsARun() {
        val run = store.open("book a table, token=abc123")
        run.event(RunEvent.ModelReply(now, 1, "ok", tool = "phone_tap", inputTokens = 100, outputTokens = 5, model = "m1"))
        run.event(RunEvent.TaskEnded(now + 2_000, "succeeded"))
        run.close()
        store.append(run.runId, RunEvent.OutcomeJudged(now + 3_000, "partial"))

        assertEquals(3, store.events(run.runId).size)
        val summary = store.summary(run.runId)!!
        assertEquals("m1", summary.model)
        assertEquals("succeeded", summary.outcome)
        assertFalse(summary.goal.contains("abc123"))
        val m = store.metrics.all().single()
        assertEquals(listOf(1, 100L, 2_000L, "succeeded", "partial"), listOf(m.steps, m.inputTokens, m.durationMs, m.outcome, m.judged))
        val usage = store.usageLog(run.runId).lines().filter { it.isNotBlank() }
        assertEquals(2, usage.size)
        assertFalse(usage[0].contains("\"text\""))
    }

    /** Older runs beyond keep are pruned when a new one opens. */
    @Test
    fun prunesOldRuns() {
        val ids = (1..3).map { now += 1_000; store.open("g$it").runId }
        assertEquals(ids.drop(1).reversed(), store.list().map { it.id })
        // A clock set back an hour (a time zone move) names the next run before the others; it is kept.
        now -= 3_600_000
        val opened = store.open("g4").runId
        assertTrue(opened in store.list().map { it.id })
    }

    @Test
    fun redactsSecrets() {
        val args = Redactor.args(Verb.TypeText, """{"text":"s3cret","api_key":"k","ref":"e1"}""", protect = true)
        assertFalse(args, "s3cret" in args || "\"k\"" in args)
        assertTrue(args, "e1" in args)
        assertEquals("""{"text":"hello"}""", Redactor.args(Verb.TypeText, """{"text":"hello"}""", protect = false))
        val text = Redactor.pageData("Authorization: Bearer abcdefghijklmnop card 4111 1111 1111 1111 call 13812345678")
        assertFalse(text, "abcdefghijklmnop" in text || "4111" in text || "13812345678" in text)
        assertEquals("https://x.test/a?q=cats&token=***", Redactor.network("https://x.test/a?q=cats&token=t0k").url)
    }
}
