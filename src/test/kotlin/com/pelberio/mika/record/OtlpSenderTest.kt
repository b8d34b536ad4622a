package com.pelberio.mika.record

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.trace.TraceStore
import com.pelberio.mika.stubs.otlp.OtlpCollector
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class OtlpSenderTest {
    /** A run's trace sent to the collector stand-in (stubs/otlp) delivers its spans and comes back accepted. */
    @Test
    fun sendingATraceDeliversItsSpans() = runBlocking {
        val store = TraceStore(Files.createTempDirectory("traces").toFile(), 1L shl 20)
        val trace = store.start("run-1")!!
        val now = System.currentTimeMillis()
        trace.event(RunEvent.ToolResult(1, "model", "c1", "phone_tap", now, 20, """{"ok":true}"""))
        trace.event(RunEvent.TaskEnded(now, "succeeded"))
        store.finish(trace)
        OtlpCollector().use { collector ->
            val receipt = OtlpSender.send(store.archive("run-1")!!, collector.endpoint, "Authorization", "Bearer t")
            assertEquals(OtlpReceipt.Accepted, receipt)
            assertEquals(listOf("invoke_agent Mika", "execute_tool phone_tap"), collector.spans.map { it.name })
        }
    }
}
