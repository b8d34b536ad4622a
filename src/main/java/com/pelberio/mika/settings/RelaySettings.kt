/*
 * Keeps one relay pairing encrypted in a single file and publishes its non-secret settings as a
 * StateFlow. Every change goes through write, which validates the JSON through config, encrypts it
 * into a temp file, atomically moves that over the real file and only then publishes the new
 * RelayConfig. pairing reads the file back and returns a pairing only while it still matches the
 * published state.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.remote.RelayGateway
import com.pelberio.mika.core.remote.RelayPairing
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Persists the encrypted remote-relay pairing and its settings. */
class RelaySettings(private val dir: File, private val cipher: KeyCipher) {
    private val file = File(dir, "remote-relay.bin")
    private val mutable: MutableStateFlow<RelayConfig>
    val config: StateFlow<RelayConfig>

    init {
        // An unreadable, undecryptable or invalid file starts as the default config instead of
        // failing construction.
        val initial = runCatching { read()?.let(::config) }.getOrNull()
        mutable = MutableStateFlow(initial ?: RelayConfig())
        config = mutable.asStateFlow()
    }

    @Synchronized fun pairing(): RelayPairing? = runCatching {
        val parsed = read() ?: return null
        // A file that no longer matches the published config, such as one replaced on disk, yields
        // no pairing, so the setters treat the relay as unpaired.
        if (config(parsed) != config.value) return null
        RelayPairing(string(parsed, "gateway"), string(parsed, "deviceToken"))
    }.getOrNull()

    /**
     * A fresh pairing starts disabled, without device access and with auto-connect on.
     */
    @Synchronized fun save(pairing: RelayPairing) = write(pairing, enabled = false, deviceAccess = false, autoConnect = true)

    @Synchronized fun setEnabled(on: Boolean) {
        try {
            val pairing = pairing() ?: run {
                check(!on) { "Pair the gateway first" }
                clear()
                return
            }
            write(pairing, on, config.value.deviceAccess, config.value.autoConnect)
        } catch (e: Exception) {
            // A failed disable still resets the published config and deletes the file before
            // rethrowing, so no stale enabled state is left.
            if (!on) {
                mutable.value = RelayConfig()
                file.delete()
            }
            throw e
        }
    }

    /** Changes device access only for a paired relay, keeping its enabled state. */
    @Synchronized fun setDeviceAccess(on: Boolean) {
        try {
            val pairing = pairing() ?: error("Pair the gateway first")
            write(pairing, config.value.enabled, on, config.value.autoConnect)
        } catch (e: Exception) {
            // A failed revoke still drops device access from the published state, although the
            // file keeps its old value.
            if (!on) mutable.value = mutable.value.copy(deviceAccess = false)
            throw e
        }
    }

    /** Whether a paired, enabled relay reconnects when Mika starts. */
    @Synchronized fun setAutoConnect(on: Boolean) {
        val pairing = pairing() ?: error("Pair the gateway first")
        write(pairing, config.value.enabled, config.value.deviceAccess, on)
    }

    @Synchronized fun clear() {
        // Throws only when the file exists and cannot be deleted; a missing file counts as
        // cleared.
        check(!file.exists() || file.delete()) { "Cannot remove pairing" }
        mutable.value = RelayConfig()
    }

    private fun config(o: JsonObject): RelayConfig {
        val gateway = RelayGateway.parse(string(o, "gateway")).toString()
        val deviceToken = string(o, "deviceToken")
        // The token must be exactly 43 characters from letters, digits, underscore and hyphen,
        // otherwise check throws.
        check(deviceToken.matches(TOKEN))
        // Missing or non-boolean flags read as false, except autoConnect, which reads as true.
        return RelayConfig(
            (o["enabled"] as? JsonPrimitive)?.booleanOrNull == true,
            gateway,
            (o["deviceAccess"] as? JsonPrimitive)?.booleanOrNull == true,
            (o["autoConnect"] as? JsonPrimitive)?.booleanOrNull != false,
        )
    }

    private fun read(): JsonObject? {
        if (!file.exists()) return null
        val plain = cipher.decrypt(file.readBytes())
        // The cast throws for JSON that is not an object; the decrypted bytes are zeroed either
        // way.
        return try { Json.parseToJsonElement(String(plain, Charsets.UTF_8)) as JsonObject } finally { plain.fill(0) }
    }

    private fun write(pairing: RelayPairing, enabled: Boolean, deviceAccess: Boolean, autoConnect: Boolean) {
        val payload = buildJsonObject {
            put("enabled", enabled)
            put("gateway", pairing.gateway)
            put("deviceAccess", deviceAccess)
            put("autoConnect", autoConnect)
            put("deviceToken", pairing.deviceToken)
        }
        // Validates the payload before anything touches disk, so an invalid gateway or token
        // leaves both file and state unchanged.
        val next = config(payload)
        val plain = payload.toString().toByteArray(Charsets.UTF_8)
        dir.mkdirs()
        val temp = File(dir, "${file.name}.tmp")
        try {
            temp.writeBytes(cipher.encrypt(plain))
            Files.move(
                temp.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            // Published only after the move succeeds, so the state never runs ahead of the file.
            mutable.value = next
        } finally {
            plain.fill(0)
            // After a successful move the temp file no longer exists, so this only removes what a
            // failed write left behind.
            temp.delete()
        }
    }

    private fun string(o: JsonObject, name: String) = (o.getValue(name) as JsonPrimitive).content

    private companion object {
        val TOKEN = Regex("[A-Za-z0-9_-]{43}")
    }
}
