package com.pelberio.mika.cap.web.cdp

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** The desktop or mobile version chosen per site, kept in [dir]. */
class SiteModes(dir: File) {
    private val file = File(dir, "site_modes.json")
    private val modes: MutableMap<String, Boolean> =
        runCatching { Json.parseToJsonElement(file.readText()) as JsonObject }.getOrNull()
            ?.mapNotNull { (host, v) -> (v as? JsonPrimitive)?.booleanOrNull?.let { host to it } }
            ?.toMap(HashMap()) ?: HashMap()

    /** Whether [host] wants the mobile version; null when nobody chose. */
    @Synchronized
    fun isMobile(host: String): Boolean? = modes[host]

    @Synchronized
    fun set(host: String, mobile: Boolean) {
        modes[host] = mobile
        file.parentFile?.mkdirs()
        file.writeText(JsonObject(modes.mapValues { JsonPrimitive(it.value) }).toString())
    }
}
