package com.pelberio.mika.core.remote

import kotlinx.serialization.Serializable

/** A gateway origin and the device token it issued to this phone. */
data class RelayPairing(val gateway: String, val deviceToken: String)

@Serializable
internal class PairRequest(val code: String)

@Serializable
internal class PairResponse(val deviceToken: String, val mcpUrl: String)
