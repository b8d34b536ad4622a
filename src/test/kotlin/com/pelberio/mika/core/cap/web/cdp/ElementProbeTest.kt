package com.pelberio.mika.core.cap.web.cdp

import com.pelberio.mika.core.cap.web.ElementProbe
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ElementProbeTest {
    private fun json(s: String) = Json.parseToJsonElement(s) as JsonObject

    @Test
    fun aProbeOverTheDevtoolsSocketAddsTheFramesFieldAndMarksListeners() = runBlocking {
        val devtools = FakeDevtools { method, params ->
            when (method) {
                "Page.getFrameTree" -> json("""{"frameTree":{"frame":{"id":"main"},"childFrames":[{"frame":{"id":"pay","parentId":"main"}}]}}""")
                "Accessibility.getFullAXTree" -> if ((params["frameId"] as JsonPrimitive).content == "pay") {
                    json("""{"nodes":[{"nodeId":"1","role":{"value":"RootWebArea"},"childIds":["2"]},
                        {"nodeId":"2","parentId":"1","role":{"value":"textbox"},"name":{"value":"Card number"},"backendDOMNodeId":21}]}""")
                } else {
                    json("""{"nodes":[{"nodeId":"9","role":{"value":"generic"},"name":{"value":"Close"},"backendDOMNodeId":11}]}""")
                }
                "Runtime.evaluate" -> json("""{"result":{"type":"object","objectId":"table"}}""")
                "Runtime.getProperties" -> json("""{"result":[{"name":"0","value":{"subtype":"node","objectId":"n0"}},
                    {"name":"1","value":{"subtype":"node","objectId":"n1"}},{"name":"length","value":{"type":"number"}}]}""")
                "DOM.describeNode" -> if ((params["objectId"] as JsonPrimitive).content == "n0") {
                    json("""{"node":{"backendNodeId":10,"frameId":"pay"}}""")
                } else {
                    json("""{"node":{"backendNodeId":11}}""")
                }
                "DOM.getBoxModel" -> json("""{"model":{"border":[10,20,110,20,110,40,10,40]}}""")
                "DOM.getNodeForLocation" -> json("""{"backendNodeId":21}""")
                "DOMDebugger.getEventListeners" -> json("""{"listeners":[{"type":"click"}]}""")
                else -> JsonObject(emptyMap())
            }
        }
        val session = CdpSession.connect(devtools, "webview_devtools_remote_1", "/devtools/page/A", 2_000L)
        val page = ScreenSnapshot(
            "w1-1", "example.org",
            listOf(
                UiElement("@e1", "frame", "https://pay.example/", null, listOf(0, 0, 400, 200), 200, 100),
                UiElement("@e2", "text", "Close", null, listOf(0, 300, 100, 340), 50, 320),
            ),
            400, 800,
        )

        val outcome = ElementProbe(session).enrich(page, "refs()", 2.0) as ElementProbe.Outcome.Fused

        assertEquals(listOf("frame", "text", "textbox"), outcome.result.elements.map { it.role })
        assertEquals(listOf(20, 40, 220, 80), outcome.result.elements[2].bounds)
        assertTrue(outcome.result.elements[1].meaningful)
        assertEquals(ElementProbe.Anchor(21, setOf(21), 10), outcome.anchors["@e3"])
        assertTrue(devtools.sent.any { (it["method"] as JsonPrimitive).content == "Runtime.releaseObjectGroup" })
        session.close()
    }
}
