package com.pelberio.mika.core.cap.web.cdp

import com.pelberio.mika.core.uistate.CdpKey
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One input gesture over a DevTools [session]: every send is bounded by [timeoutMs], and what it
 * holds down (a mouse button, keys) is remembered so [release] can let go of it after a failure.
 * Coordinates are CSS pixels; they are sent scaled by the session's [CdpSession.inputScale].
 */
class InputTrack(val session: CdpSession, private val timeoutMs: Long, val pacing: InputPacing) {
    /** Whether any event was sent that may have reached the page. */
    @Volatile var mayHaveDelivered: Boolean = false
        private set

    private var heldButton: Pair<Double, Double>? = null
    private val heldKeys = LinkedHashMap<String, CdpKey>()

    suspend fun pause(ms: Long) {
        if (ms > 0) delay(ms)
    }

    suspend fun mouse(type: String, x: Double, y: Double, button: String, clickCount: Int, buttons: Int) {
        val s = session.inputScale
        if (type == "mousePressed") heldButton = x to y
        effect("Input.dispatchMouseEvent", buildJsonObject {
            put("type", type)
            put("x", x * s)
            put("y", y * s)
            put("button", button)
            put("clickCount", clickCount)
            put("buttons", buttons)
        })
        session.pointer = x to y
        if (type == "mouseReleased") heldButton = null
    }

    suspend fun wheel(x: Double, y: Double, deltaY: Double) {
        val s = session.inputScale
        effect("Input.dispatchMouseEvent", buildJsonObject {
            put("type", "mouseWheel")
            put("x", x * s)
            put("y", y * s)
            put("deltaX", 0)
            put("deltaY", deltaY * s)
        })
        session.pointer = x to y
    }

    suspend fun drag(type: String, x: Double, y: Double, data: JsonObject) {
        val s = session.inputScale
        effect("Input.dispatchDragEvent", buildJsonObject {
            put("type", type)
            put("x", x * s)
            put("y", y * s)
            put("data", data)
        })
        // A drop ends the drag that the press started.
        if (type == "drop") heldButton = null
    }

    suspend fun key(type: String, key: CdpKey, modifiers: Int, text: String?) {
        if (type != "keyUp") heldKeys[key.code] = key
        effect("Input.dispatchKeyEvent", buildJsonObject {
            put("type", type)
            put("modifiers", modifiers)
            put("key", key.key)
            put("code", key.code)
            put("windowsVirtualKeyCode", key.keyCode)
            if (text != null) {
                put("text", text)
                put("unmodifiedText", text)
            }
        })
        if (type == "keyUp") heldKeys.remove(key.code)
    }

    /** A call that may deliver input to the page. */
    suspend fun effect(method: String, params: JsonObject = JsonObject(emptyMap())): JsonObject {
        mayHaveDelivered = true
        return session.send(method, params, timeoutMs = timeoutMs)
    }

    /** A read-only call. */
    suspend fun query(method: String, params: JsonObject = JsonObject(emptyMap())): JsonObject =
        session.send(method, params, timeoutMs = timeoutMs)

    /** Lets go of a held button and held keys; failures are ignored. */
    suspend fun release() {
        heldButton?.let { (x, y) ->
            runCatching { mouse("mouseReleased", x, y, "left", clickCount = 1, buttons = 0) }
        }
        heldButton = null
        for (k in heldKeys.values.toList().asReversed()) runCatching { key("keyUp", k, 0, null) }
        heldKeys.clear()
    }
}

/** How an input gesture ended. */
sealed class InputOutcome<out T> {
    class Done<T>(val value: T) : InputOutcome<T>()

    /** Failed before anything was sent; safe to try another way. */
    class NotSent(val error: Exception) : InputOutcome<Nothing>()

    /** Failed after something may have reached the page. */
    class Uncertain(val error: Exception) : InputOutcome<Nothing>()
}
