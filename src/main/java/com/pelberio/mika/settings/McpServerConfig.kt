/*
 * Holds one server entry's settings as an immutable serializable record, where only name and url
 * lack defaults.
 */
package com.pelberio.mika.settings

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * When decoding with kotlinx.serialization, missing fields take these defaults, so input without
 * an id gets a fresh random UUID on every decode.
 */
@Serializable
data class McpServerConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val url: String,
    val enabled: Boolean = true,
    val trust: String = "restricted",
    val timeoutSec: Int = 60,
    val previewChars: Int = 4000,
    val maxCostUnits: Long? = null,
    val allowLocalHttp: Boolean = false,
    val transport: String = "streamable-http",
    val command: String = "",
    val auth: String = "token",
    val allowedTools: List<String>? = null,
    val headers: Map<String, String> = emptyMap(),
)
