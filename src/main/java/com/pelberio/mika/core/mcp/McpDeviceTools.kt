package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.toJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The MCP tools of device access: reading the phone's state. */
class McpDeviceTools(private val device: DeviceAccess) {
    val tools = listOf(
        McpTaskTools.Tool(
            STATE,
            "The phone's state: whether its screen is on and whether it is locked.",
            buildJsonObject {
                put("type", "object"); putJsonObject("properties") {}; putJsonArray("required") {}
                put("additionalProperties", false)
            },
            readOnly = true,
        ),
    )

    suspend fun call(name: String, args: JsonObject): JsonObject = when (name) {
        STATE -> device.state().toJson()
        else -> throw McpTaskTools.ToolError("Unknown tool: $name")
    }

    private companion object {
        const val STATE = "mika_device_state"
    }
}
