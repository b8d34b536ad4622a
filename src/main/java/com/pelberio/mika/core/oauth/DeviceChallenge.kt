package com.pelberio.mika.core.oauth

/** What a device-code sign-in shows the user: the code to enter at [verificationUri]. */
data class DeviceChallenge(
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String?,
    val expiresInSec: Long,
    val intervalSec: Long,
)
