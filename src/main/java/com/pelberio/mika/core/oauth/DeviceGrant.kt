package com.pelberio.mika.core.oauth

/** An issued device authorization grant, awaiting the user's approval. */
class DeviceGrant internal constructor(
    val challenge: DeviceChallenge,
    internal val deviceCode: String,
)
