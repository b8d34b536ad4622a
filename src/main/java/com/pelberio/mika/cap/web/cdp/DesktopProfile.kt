package com.pelberio.mika.cap.web.cdp

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** One user-agent brand with its major and full version. */
data class Brand(val brand: String, val major: String, val full: String)

/** The desktop identity agent tabs load sites with: a desktop Chrome on Linux, fitted to the view. */
internal object DesktopProfile {
    /** The CSS width a desktop page is laid out at. */
    private const val DESKTOP_WIDTH = 1280
    private val CHROME = Regex("Chrome/((\\d+)[.\\d]*)")

    /** (major, full) Chrome version of [ua], or null when it names none. */
    fun version(ua: String): Pair<String, String>? = CHROME.find(ua)?.let { it.groupValues[2] to it.groupValues[1] }

    /** The stock brands with the WebView brand shown as Chrome; Chromium and Chrome when there are none. */
    fun brands(stock: List<Brand>?, major: String, full: String): List<Brand> =
        stock?.takeIf { it.isNotEmpty() }?.map { if (it.brand == "Android WebView") Brand("Google Chrome", it.major, it.full) else it }
            ?: listOf(Brand("Not_A Brand", "24", "24.0.0.0"), Brand("Chromium", major, full), Brand("Google Chrome", major, full))

    /** The protocol's UserAgentMetadata object. */
    fun metadata(
        brands: List<Brand>,
        fullVersion: String,
        platform: String,
        platformVersion: String,
        architecture: String,
        model: String,
        mobile: Boolean,
        bitness: String,
        wow64: Boolean,
    ): JsonObject = buildJsonObject {
        putJsonArray("brands") { brands.forEach { b -> addJsonObject { put("brand", b.brand); put("version", b.major) } } }
        putJsonArray("fullVersionList") { brands.forEach { b -> addJsonObject { put("brand", b.brand); put("version", b.full) } } }
        put("fullVersion", fullVersion)
        put("platform", platform)
        put("platformVersion", platformVersion)
        put("architecture", architecture)
        put("model", model)
        put("mobile", mobile)
        put("bitness", bitness)
        put("wow64", wow64)
    }

    /** Parameters of Emulation.setUserAgentOverride for the desktop identity. */
    fun userAgentOverride(major: String, full: String, brands: List<Brand>): JsonObject = buildJsonObject {
        put("userAgent", userAgent(major))
        put("platform", "Linux x86_64")
        put("userAgentMetadata", metadata(brands, full, "Linux", "", "x86", "", false, "64", false))
    }

    fun userAgent(major: String): String =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$major.0.0.0 Safari/537.36"

    /** Page-side parts of the identity the user agent alone does not carry. */
    fun identityScript(): String =
        "(function(){try{var p=Navigator.prototype;" +
            "Object.defineProperty(p,'platform',{get:function(){return 'Linux x86_64';},configurable:true});" +
            "Object.defineProperty(p,'maxTouchPoints',{get:function(){return 0;},configurable:true});" +
            "}catch(e){}})();"

    /** Takes the emulated media features back off. */
    fun clearMediaCall(): Pair<String, JsonObject> =
        "Emulation.setEmulatedMedia" to buildJsonObject { putJsonArray("features") {} }

    /** A mouse-driven desktop: no touch, a fine pointer that hovers. */
    fun emulationCalls(): List<Pair<String, JsonObject>> = listOf(
        "Emulation.setTouchEmulationEnabled" to buildJsonObject { put("enabled", false) },
        "Emulation.setEmulatedMedia" to buildJsonObject {
            putJsonArray("features") {
                for ((name, value) in listOf("pointer" to "fine", "any-pointer" to "fine", "hover" to "hover", "any-hover" to "hover")) {
                    addJsonObject { put("name", name); put("value", value) }
                }
            }
        },
    )

    /** View pixels per CSS pixel that lay the page out [DESKTOP_WIDTH] wide; null when the view is that wide already. */
    fun fitScale(viewWidthPx: Int, dpr: Float): Double? {
        if (viewWidthPx <= 0 || dpr <= 0f || viewWidthPx / dpr >= DESKTOP_WIDTH) return null
        return viewWidthPx.toDouble() / DESKTOP_WIDTH
    }

    /** The viewport call: the fitted desktop metrics, or none for a hand-operated or wide view. */
    fun viewportCall(handOperated: Boolean, w: Int, h: Int, fitted: Double?): Pair<String, JsonObject> =
        if (handOperated || fitted == null) {
            "Emulation.clearDeviceMetricsOverride" to JsonObject(emptyMap())
        } else {
            "Emulation.setDeviceMetricsOverride" to buildJsonObject {
                put("width", DESKTOP_WIDTH)
                put("height", (h / fitted).roundToInt())
                put("deviceScaleFactor", fitted)
                put("mobile", false)
            }
        }
}
