package com.pelberio.mika.mcp

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTasks
import com.pelberio.mika.core.remote.StartOutcome
import com.pelberio.mika.device.AndroidDeviceAccess
import com.pelberio.mika.settings.AesGcmKeyCipher
import com.pelberio.mika.settings.McpSettings
import com.pelberio.mika.settings.McpUsbSettings
import com.pelberio.mika.settings.RelaySettings
import java.io.File
import java.net.ServerSocket
import javax.crypto.KeyGenerator
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An application holding the runtime the service serves, over tasks that are never started here. */
class McpTestApp : Application(), McpRuntime.Owner {
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    val tasks = object : RemoteTasks {
        override fun start(goal: String, conversation: String?, requestId: String?) = StartOutcome.Refused("not here")
        override fun get(id: String): RemoteTask? = null
        override fun list(limit: Int) = emptyList<RemoteTask>()
        override fun answer(id: String, text: String) = false
        override fun steer(id: String, text: String): String? = null
        override fun cancel(id: String) = false
    }
    override val mcp: McpRuntime by lazy {
        McpRuntime(
            this, McpSettings(this), McpUsbSettings(this), tasks, AndroidDeviceAccess(this),
            RelaySettings(File(filesDir, "relay"), AesGcmKeyCipher { key }),
        )
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = McpTestApp::class)
class McpServiceTest {
    /** adb's USB_ON binds loopback and publishes the port and token; USB_OFF takes both away. */
    @Test
    fun usbHandoff() {
        System.setProperty("mika.mcp.port", ServerSocket(0).use { it.localPort }.toString())
        val app = ApplicationProvider.getApplicationContext<McpTestApp>()
        val service = Robolectric.buildService(McpService::class.java, Intent(McpService.USB_ON)).create().startCommand(0, 1)
        val port = (app.mcp.state.value as McpServerState.Listening).port
        val dir = app.getExternalFilesDir(null)!!
        assertTrue(File(dir, "connect-computer.sh").readText().contains(McpService.USB_ON))
        val conn = Json.parseToJsonElement(File(dir, "mcp-usb.json").readText()).jsonObject
        assertEquals(port, conn.getValue("port").jsonPrimitive.int)

        fun list(token: String) = OkHttpClient().newCall(
            Request.Builder().url("http://127.0.0.1:$port/mcp").header("Authorization", "Bearer $token")
                .post("""{"jsonrpc":"2.0","id":1,"method":"tools/list"}""".toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.code }
        assertEquals(200, list(conn.getValue("token").jsonPrimitive.content))
        // Network access is off, so its token opens nothing.
        assertEquals(401, list(app.mcp.settings.token()))

        service.withIntent(Intent(McpService.USB_OFF)).startCommand(0, 2)
        assertEquals(McpServerState.Off, app.mcp.state.value)
        assertFalse(File(dir, "mcp-usb.json").exists())
    }
}
