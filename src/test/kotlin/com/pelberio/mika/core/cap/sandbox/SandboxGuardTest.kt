package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.guard.Severity
import com.pelberio.mika.core.model.Part
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SandboxGuardTest {
    private val args = buildJsonObject { put("argv", "python3 broken.py") }
    private fun failed(ms: Long) = buildJsonObject { put("ok", false); put("durationMs", ms) }

    @Test
    fun theSameFailingCommandWarnsOnTheThirdRoundStopsOnTheFifthAndTheBudgetRefusesFurtherCommands() {
        val guard = SandboxGuard(budgetMs = 10_000)
        val verdicts = (1..5).map { guard.result("run_command", args, failed(1_000)) }
        assertEquals(listOf(0, 0, 1, 1, 1), verdicts.map { it.size })
        assertEquals(Severity.Warn, verdicts[2].single().severity)
        assertEquals("sandbox_loop", guard.stop?.code)
        // Only sandbox commands are guarded: other tools neither count nor get refused.
        assertEquals(emptyList<Any>(), guard.result("tap", args, failed(60_000)))
        assertNull(guard.exhausted("run_command"))
        // 5 s used of 10: a 60 s request is lowered to what is left.
        val asked = JsonObject(args + ("timeoutSec" to JsonPrimitive(60)))
        val capped = guard.capTimeout(Part.ToolCall("c1", "run_command", asked.toString()), asked)
        assertEquals(JsonPrimitive(5), Json.parseToJsonElement(capped.argsJson).jsonObject["timeoutSec"])
        guard.result("run_bundled_script", args, buildJsonObject { put("ok", true); put("durationMs", 5_000) })
        assertNotNull(guard.exhausted("run_command"))
    }
}
