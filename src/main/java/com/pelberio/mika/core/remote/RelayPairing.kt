package com.pelberio.mika.core.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** This phone's pairing with a relay [gateway]: the bearer token the gateway issued it. */
data class RelayPairing(val gateway: String, val deviceToken: String)

/** The gateway's `/pair` request and reply. */
@Serializable
internal data class PairRequest(val code: String)

@Serializable
internal data class PairResponse(
    @SerialName("device_token") val deviceToken: String,
    @SerialName("mcp_url") val mcpUrl: String,
)
