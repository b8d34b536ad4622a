package com.pelberio.mika.settings

/** 帳號連結流程的結果。 */
data class AccountOutcome(
    val target: SignInTarget,
    val providerId: String? = null,
    val failure: String? = null,
)
