package com.pelberio.mika.core.cap.web.cdp

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test

class CdpSessionTest {
    @Test
    fun answersAroundTheTwoByteLengthsBoundaryAllArriveAndSoDoesTheNextOne() = runBlocking {
        // a frame of 126..65535 bytes carries 126 and a 16-bit length: the eighth answer, {"id":8,"result":{"value":"x"*97}}, is 127
        val devtools = FakeDevtools { _, params -> buildJsonObject { put("value", params["value"]!!) } }
        val session = CdpSession.connect(devtools, "webview_devtools_remote_1", "/devtools/page/A", 2_000L)
        for (size in 90..100) {
            val value = "x".repeat(size)
            val answer = session.send("Echo", buildJsonObject { put("value", value) }, timeoutMs = 2_000L)
            assertEquals(value, (answer["value"] as JsonPrimitive).content)
        }
        session.close()
    }
}
