package com.pelberio.mika.settings

/** A device-code sign-in waiting for the user: the code to type at [openUrl]. */
data class DevicePrompt(val userCode: String, val openUrl: String, val expiresAtMs: Long)
