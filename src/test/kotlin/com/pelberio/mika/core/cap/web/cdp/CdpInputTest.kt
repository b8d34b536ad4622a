package com.pelberio.mika.core.cap.web.cdp

import com.pelberio.mika.core.uistate.CdpKeys
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CdpInputTest {
    private fun json(s: String) = Json.parseToJsonElement(s) as JsonObject
    private fun JsonObject.param(k: String) = (this["params"] as JsonObject)[k]?.jsonPrimitive

    private fun sessionOn(devtools: FakeDevtools) = runBlocking {
        CdpSession.connect(devtools, "webview_devtools_remote_1", "/devtools/page/A", 2_000L)
    }

    @Test
    fun aShortcutHoldsItsModifierAroundTheKeyAndTypesNoText() = runBlocking {
        val devtools = FakeDevtools { _, _ -> JsonObject(emptyMap()) }
        val session = sessionOn(devtools)
        val out = session.input(2_000L) { pressCombo(CdpKeys.parseCombo("Control+A")!!) }
        assertTrue(out is InputOutcome.Done)
        val keys = devtools.sent.filter { (it["method"] as JsonPrimitive).content == "Input.dispatchKeyEvent" }
        assertEquals(listOf("rawKeyDown", "rawKeyDown", "keyUp", "keyUp"), keys.map { it.param("type")!!.content })
        assertEquals(listOf("ControlLeft", "KeyA", "KeyA", "ControlLeft"), keys.map { it.param("code")!!.content })
        assertEquals(listOf(2, 2, 2, 0), keys.map { it.param("modifiers")!!.int })
        assertFalse(keys.any { (it["params"] as JsonObject).containsKey("text") })
        session.close()
    }

    @Test
    fun aSelectIsSteppedWithArrowKeysUntilItShowsTheWantedOption() = runBlocking {
        var index = 0
        val devtools = FakeDevtools { method, params ->
            val fn = (params["functionDeclaration"] as? JsonPrimitive)?.content.orEmpty()
            when {
                method == "DOM.getNodeForLocation" -> json("""{"backendNodeId":5}""")
                method == "DOM.resolveNode" -> json("""{"object":{"objectId":"node"}}""")
                method == "Input.dispatchKeyEvent" -> {
                    if ((params["type"] as JsonPrimitive).content == "rawKeyDown") index++
                    JsonObject(emptyMap())
                }
                fn.contains("tagName") -> json("""{"result":{"objectId":"sel"}}""")
                fn.contains("options:") -> json("""{"result":{"value":{"disabled":false,"multiple":false,"index":0,
                    "options":[{"text":"Red","value":"r"},{"text":"Green","value":"g"},{"text":"Blue","value":"b"}]}}}""")
                fn.contains("selectedIndex") -> json("""{"result":{"value":$index}}""")
                else -> JsonObject(emptyMap())
            }
        }
        val session = sessionOn(devtools)
        val out = session.input(2_000L) { selectOptionAt(40.0, 60.0, "b") } as InputOutcome.Done
        val chosen = out.value as SelectOutcome.Selected
        assertEquals(2, chosen.index)
        assertEquals("Blue", chosen.text)
        assertTrue(chosen.changed)
        assertFalse(chosen.byScript)
        session.close()
    }
}

class ReadScriptRunnerTest {
    private fun json(s: String) = Json.parseToJsonElement(s) as JsonObject

    @Test
    fun statementsThatAreNoExpressionRunAsABodyInAnIsolatedWorld() = runBlocking {
        val devtools = FakeDevtools { method, params ->
            when (method) {
                "Page.getFrameTree" -> json("""{"frameTree":{"frame":{"id":"main","loaderId":"L1"}}}""")
                "Page.createIsolatedWorld" -> json("""{"executionContextId":7}""")
                "Runtime.evaluate" -> if ((params["expression"] as JsonPrimitive).content.contains("return (\n")) {
                    json("""{"result":{"type":"object"},"exceptionDetails":{"text":"Uncaught","exception":{"className":"SyntaxError"}}}""")
                } else {
                    json("""{"result":{"type":"string","value":"[1,2]"}}""")
                }
                else -> JsonObject(emptyMap())
            }
        }
        val session = CdpSession.connect(devtools, "webview_devtools_remote_1", "/devtools/page/A", 2_000L)
        val r = ReadScriptRunner(session).run("const a = [1, 2]; a", null, 5_000L)
        assertEquals(com.pelberio.mika.core.cap.web.EvalJs.Ok("[1,2]", truncated = false, fresh = false), r)
        val evaluations = devtools.sent.filter { (it["method"] as JsonPrimitive).content == "Runtime.evaluate" }
        assertEquals(listOf(7, 7), evaluations.map { it.param("contextId")!!.int })
        session.close()
    }

    private fun JsonObject.param(k: String) = (this["params"] as JsonObject)[k]?.jsonPrimitive
}
