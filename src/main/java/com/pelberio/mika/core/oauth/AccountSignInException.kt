package com.pelberio.mika.core.oauth

/** Why an account (xAI, OpenRouter) sign-in failed. */
enum class AccountSignInFailure { Expired, Denied, Rejected, Network, TimedOut, BadIssuer, NoSubscription }

/** A failed account sign-in: [reason] says why, [code] is the server's or the flow's own code. */
class AccountSignInException(
    failure: AccountSignInFailure,
    reason: String? = null,
    cause: Throwable? = null,
) : Exception(listOfNotNull(failure.name, reason).joinToString(" "), cause) {
    val reason: AccountSignInFailure = failure
    val code: String? = reason
}
