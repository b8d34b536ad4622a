package com.pelberio.mika.ui

import com.pelberio.mika.settings.DevicePrompt

/** The model page's view of an account sign-in: running, its device code, or how it failed. */
data class AccountSignInUi(
    val provider: AccountProvider? = null,
    val running: Boolean = false,
    val nonce: Int = 0,
    val failure: String? = null,
    val device: DevicePrompt? = null,
    val userCode: String = "",
    val openUrl: String = "",
    val expiresAtMs: Long = 0,
)
