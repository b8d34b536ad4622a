package com.pelberio.mika.core.device

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The phone's state that a computer given device access may read. */
interface DeviceAccess {
    suspend fun state(): DeviceState
}

data class DeviceState(val screenOn: Boolean, val locked: Boolean)

fun DeviceState.toJson(): JsonObject = buildJsonObject {
    put("screen_on", screenOn)
    put("locked", locked)
}
