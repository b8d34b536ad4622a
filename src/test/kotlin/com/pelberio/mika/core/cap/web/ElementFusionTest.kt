package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.UiElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Test

class ElementFusionTest {
    private fun el(ref: String, role: String, name: String, meaningful: Boolean) =
        UiElement(ref, role, name, null, listOf(0, 0, 100, 40), 50, 20, meaningful = meaningful, clickable = meaningful)

    @Test
    fun controlsOnlyTheAccessibilityTreeSeesAreAddedAndListenersMakeControls() {
        // The page lists a "Pay" frame and a plain "Close" text; Chrome's AX tree of the frame holds
        // a card field and a covered "Submit" button; the main frame's AX tree repeats the page's nodes.
        val frameAx = Json.parseToJsonElement(
            """[{"nodeId":"1","role":{"value":"RootWebArea"},"childIds":["2","3"],"backendDOMNodeId":20},
               {"nodeId":"2","parentId":"1","role":{"value":"textbox"},"name":{"value":"Card number"},"backendDOMNodeId":21,
                "properties":[{"name":"focused","value":{"value":true}}]},
               {"nodeId":"3","parentId":"1","role":{"value":"button"},"name":{"value":"Submit"},"backendDOMNodeId":22}]""",
        ).jsonArray.map { it as JsonObject }
        val mainAx = Json.parseToJsonElement(
            """[{"nodeId":"9","role":{"value":"generic"},"name":{"value":"Close"},"backendDOMNodeId":11}]""",
        ).jsonArray.map { it as JsonObject }
        val ax = ElementProbe.parseAxTree(mainAx, "main") + ElementProbe.parseAxTree(frameAx, "pay")
        val input = ElementFusion.Input(
            page = listOf(el("@e1", "frame", "https://pay.example/", false), el("@e2", "text", "Close", false)),
            pageIds = listOf(10, 11),
            owners = mapOf(10 to "pay"),
            frames = listOf(ElementFusion.Frame("main", null), ElementFusion.Frame("pay", "main")),
            ax = ax,
            boxes = mapOf(21 to ElementFusion.Box(10.0, 20.0, 110.0, 40.0), 22 to ElementFusion.Box(10.0, 50.0, 60.0, 70.0)),
            onTops = mapOf(21 to true, 22 to false),
            listeners = setOf(1),
            scale = 2.0,
            width = 400,
            height = 800,
        )

        assertEquals(listOf(1), ElementFusion.listenerProbes(input))
        assertEquals(listOf(21, 22), ElementFusion.candidates(input).map { it.node.backendId })
        assertEquals(10, ElementFusion.candidates(input).first().ownerId)

        val result = ElementFusion.fuse(input)
        val card = result.elements.last()
        assertEquals(listOf("@e1", "@e2", "@e3"), result.elements.map { it.ref })
        assertEquals(Triple("Card number", listOf(20, 40, 220, 80), true), Triple(card.name, card.bounds, card.editable && card.focused))
        assertEquals(true, result.elements[1].meaningful)
        assertEquals(1, result.omitted)
        assertEquals(ElementFusion.Origin.AX, result.origins["@e3"])
        assertEquals(21, result.backendIds["@e3"])
        assertEquals(null, result.pageRefs!!["@e3"])
    }
}
