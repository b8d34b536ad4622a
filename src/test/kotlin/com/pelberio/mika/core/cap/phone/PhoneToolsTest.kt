package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.Surface
import com.pelberio.mika.core.uistate.UiElement
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The phone tools on a stand-in phone: opening links, apps, and finding elements. */
class PhoneToolsTest {
    /** A phone whose screen, once anything is opened, shows a shop's pay page. */
    private class Phone : ScreenPort {
        val opened = mutableListOf<String>()
        private fun el(ref: String, name: String) = UiElement(ref, "button", name, "com.shop:id/$ref", listOf(0, 0, 100, 40), 50, 20, clickable = true)
        override suspend fun snapshot() = ScreenSnapshot("s1", "com.shop", listOf(el("e1", "Pay now"), el("e2", "Back to cart")), 1080, 2400)
        override suspend fun listApps() = listOf("com.shop" to "Shop")
        override suspend fun openApp(packageName: String, cold: Boolean): ActionResult { opened += packageName; return ActionResult.Ok() }
        override suspend fun openLink(action: String?, uri: String?, packageName: String?): ActionResult {
            opened += "$uri"; return ActionResult.Ok()
        }
        override suspend fun tapRef(ref: String, snapshotId: String) = ActionResult.Ok()
        override suspend fun tapXY(x: Int, y: Int) = ActionResult.Ok()
        override suspend fun typeText(ref: String?, snapshotId: String?, text: String) = ActionResult.Ok()
        override suspend fun clearText(ref: String?, snapshotId: String?) = ActionResult.Ok()
        override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean) = ActionResult.Ok()
        override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long) = ActionResult.Ok()
        override suspend fun back() = ActionResult.Ok()
        override suspend fun pressKey(keyCode: Int) = ActionResult.Ok()
        override suspend fun screenshotPng() = ByteArray(8)
        override suspend fun waitStable(timeoutMs: Long) = true
    }

    private val phone = Phone()
    private val cap = object : Capability {
        override val id = "phone"
        override val surface = Surface("phone", "the app's name", phone)
        override fun tools() = listOf(OpenLink, LaunchApp, ListApps, PhoneQuery)
        override fun status() = CapabilityStatus.Available
    }
    private val tools = ToolDispatcher(cap.tools(), ToolConfig(capabilities = listOf(cap))).also {
        it.context.connectPhone(PhoneState(phone, deepLinks = true))
    }

    private fun call(name: String, args: String) = runBlocking { tools.execute(Part.ToolCall("c", name, args)) }.content

    @Test
    fun aLinkOpensOnlyWhenTheReferenceNotesGaveItAndAPayPageIsMarked() {
        val link = """{"uri":"https://shop.example/pay","package":"com.shop"}"""
        assertEquals(JsonPrimitive("invalid_link"), call("phone_open_link", link)["error"])
        assertEquals(JsonPrimitive("invalid_link"), call("phone_open_link", """{"uri":"intent:#Intent;end","package":"com.shop"}""")["error"])
        assertTrue(phone.opened.isEmpty())

        tools.context.allowedLinks += "https://shop.example/pay" to "com.shop"
        val r = call("phone_open_link", link)
        assertEquals(listOf("https://shop.example/pay"), phone.opened)
        assertEquals(JsonPrimitive("com.shop"), r["currentApp"])
        assertEquals(JsonPrimitive(true), r["paymentPage"])
    }

    @Test
    fun anAppLaunchedAfterListingIsNamedByItsLabelInTheRunsEvidence() {
        call("phone_list_apps", "{}")
        assertEquals(JsonPrimitive(true), call("phone_launch_app", """{"package":"com.shop"}""")["ok"])
        assertEquals(listOf("com.shop"), phone.opened)
        val fact = tools.ledger.all.single { it.tool == "phone_launch_app" }.observation.text
        assertTrue(fact, "「Shop」" in fact)
    }

    @Test
    fun aQueryFindsTheElementsWhoseTextMatches() {
        val r = call("phone_query", """{"text":"pay"}""")
        assertEquals(JsonPrimitive(1), r["count"])
        assertEquals(JsonPrimitive("e1"), r["matches"]!!.jsonArray.single().jsonObject["ref"])
    }
}
