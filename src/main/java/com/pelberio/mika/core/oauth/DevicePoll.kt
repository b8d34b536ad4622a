package com.pelberio.mika.core.oauth

import com.pelberio.mika.core.model.ModelError

/** The outcome of one poll of the device-token endpoint. */
sealed interface DevicePoll {
    /**
     * The only success. awaitDeviceGrant returns these at once, throws on a terminal Rejected, and keeps
     * polling on every other outcome until the deadline or the third failure in a row.
     */
    data class Tokens(
        val tokens: OauthTokens,
    ) : DevicePoll

    /** Keep polling at the current interval. */
    data object Pending : DevicePoll

    /** Keep polling, with a 5-second wider interval. */
    data object SlowDown : DevicePoll

    /**
     * Stop when [terminal], else keep polling at the current interval. [code] is the `error` field
     * value, such as `expired_token`, `access_denied` or `invalid_grant`.
     */
    data class Rejected(
        val code: String,
        val terminal: Boolean,
    ) : DevicePoll

    /** The request itself did not complete. */
    data class Failed(
        val error: ModelError,
    ) : DevicePoll
}
