package com.pelberio.mika.mcp

import com.pelberio.mika.core.remote.RelayPairing
import com.pelberio.mika.settings.AesGcmKeyCipher
import com.pelberio.mika.settings.RelaySettings
import java.io.File
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = McpTestApp::class)
class RelayAutoConnectTest {
    /** Auto-connect off is kept on disk, and the next start leaves the enabled relay off. */
    @Test
    fun startWithoutAutoConnect() {
        val app = RuntimeEnvironment.getApplication() as McpTestApp
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val dir = File(app.filesDir, "relay-auto")
        RelaySettings(dir, AesGcmKeyCipher { key }).apply {
            save(RelayPairing("https://relay.example.com", "a".repeat(43)))
            setEnabled(true)
            setAutoConnect(false)
        }
        val relay = RelaySettings(dir, AesGcmKeyCipher { key })
        assertEquals(listOf(true, false), relay.config.value.let { listOf(it.enabled, it.autoConnect) })
        McpRuntime(app, app.mcp.settings, app.mcp.usb, app.tasks, app.mcp.device, relay)
        assertEquals(listOf(false, false), relay.config.value.let { listOf(it.enabled, it.autoConnect) })
    }
}
