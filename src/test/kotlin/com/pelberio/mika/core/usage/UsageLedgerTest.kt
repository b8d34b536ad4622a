package com.pelberio.mika.core.usage

import com.pelberio.mika.Stubs
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.model.Usage
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UsageLedgerTest {
    private val file = File(Files.createTempDirectory("usage").toFile(), "usage.jsonl")
    private val day = LocalDate.of(2026, 3, 1)
    private var now = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    private fun ledger() = UsageLedger(file, { now }, ZoneOffset.UTC)

    @Test
    fun meteredCallsAreBookedAndReportedByProviderModelAndDay() = runBlocking {
        val port = Stubs.port("stubs/llm/llm_stub.py", "--port", "0")
        val model = OpenAiCompatModel("http://127.0.0.1:$port/v1", "sk-test", "stub-chat",
            Capabilities(toolCalls = true, vision = false, contextTokens = 32_000), OkHttpClient())
        val ledger = ledger()
        val reply = metered(model, UsageSource("p1", "Stub", "stub-chat", UsagePurpose.Main), ledger)
            .complete("", listOf(Message(Role.User, listOf(Part.Text("Hello")), Author.User)), emptyList())
        val used = reply.usage!!
        now += 86_400_000
        ledger.record(UsageSource("gone", "Old", "m2", UsagePurpose.Light), Usage(1, 1))

        // A new ledger over the same file reads it back; the removed provider keeps its booked name.
        val report = ledger().report(day, day.plusDays(1), listOf("p1" to "Renamed"))
        val (p1, gone) = report.providers
        assertEquals((used.inputTokens + used.outputTokens).toLong(), p1.totals.tokens)
        assertEquals(listOf("Renamed", "Old"), report.providers.map { it.name })
        assertEquals(listOf(false, true), report.providers.map { it.deleted })
        assertTrue(p1.order < gone.order)
        assertEquals(1.0, p1.share + gone.share, 1e-9)
        assertEquals(listOf("stub-chat"), p1.models.map { it.model })
        assertEquals(setOf(day.plusDays(1)), gone.days.keys)
        // Days outside the range are left out.
        assertEquals(listOf("p1"), ledger().report(day, day, emptyList()).providers.map { it.id })
    }
}
