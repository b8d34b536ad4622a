package com.pelberio.mika.core.device

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The phone's own state as remote clients may read it. */
interface DeviceAccess {
    suspend fun state(): DeviceState
}

/** Whether the screen is on and whether the keyguard is up. */
data class DeviceState(val screenOn: Boolean, val locked: Boolean)

fun DeviceState.toJson(): JsonObject = buildJsonObject {
    put("screen_on", screenOn)
    put("locked", locked)
}
