package com.pelberio.mika.task

import com.pelberio.mika.settings.KeyCipher
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The clipboard-mode undo record: the clipboard as mika found it AND what mika wrote, encrypted at rest.
 */
class ClipBackup(
    private val read: () -> String?,
    private val write: (String?) -> Unit,
    private val cipher: KeyCipher,
) {
    fun save(
        original: String,
        ours: String,
    ) {
        val payload =
            buildJsonObject {
                put("original", original)
                put("ours", ours)
            }
        // JSON goes to UTF-8 bytes, then is encrypted, then Base64-encoded; load() undoes each
        // step in reverse.
        write(Base64.getEncoder().encodeToString(cipher.encrypt(payload.toString().toByteArray())))
    }

    /** The pending record, or null if none — or if it won't decode, decrypt or parse. */
    fun load(): Pair<String, String>? =
        runCatching {
            // This returns null from load() itself, not just from the lambda.
            val token = read() ?: return null
            val json =
                Json.parseToJsonElement(
                    cipher.decrypt(Base64.getDecoder().decode(token)).decodeToString(),
                ).jsonObject
            // A missing or non-primitive field throws here, and the caught error makes load()
            // return null.
            json.getValue("original").jsonPrimitive.content to
                json.getValue("ours").jsonPrimitive.content
        }.getOrNull()

    fun clear() = write(null)
}
