package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.toJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The MCP tools over [DeviceAccess], served beside the task tools when device access is on. */
class McpDeviceTools(private val device: DeviceAccess) {
    val tools: List<McpTaskTools.Tool> = listOf(
        McpTaskTools.Tool(
            STATE,
            "Whether the phone's screen is on and whether it is locked.",
            buildJsonObject {
                put("type", "object"); putJsonObject("properties") {}; put("additionalProperties", false)
            },
            readOnly = true,
        ),
    )

    suspend fun call(name: String, args: JsonObject): JsonObject = when (name) {
        STATE -> device.state().toJson()
        else -> throw McpTaskTools.ToolError("Unknown tool: $name")
    }

    companion object {
        const val STATE = "mika_device_state"
    }
}
