package com.pelberio.mika.core.chatgpt

/** Why a ChatGPT sign-in failed. */
enum class SignInFailure { TimedOut, Network, Denied, Rejected, BadCallback, IdToken, NoPlanScope }

class SignInException(
    val reason: SignInFailure,
    val detail: String = "",
    cause: Throwable? = null,
    errorCode: String? = null,
) : Exception("$reason $detail".trim(), cause) {
    /** The issuer's error code, when it gave one. */
    val code: String? = errorCode
}
