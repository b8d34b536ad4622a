package com.pelberio.mika.core.oauth

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private const val SLOW_DOWN_MS = 5_000L

private const val MAX_POLL_FAILURES = 3

suspend fun oauthSleep(ms: Long) = delay(ms)

/**
 * Polls the device-token endpoint until the grant resolves.
 *
 * A transient network failure does not end the flow. Three consecutive failures in a row do, so a
 * genuinely dead network is reported rather than hidden behind a spinner that runs to expiry.
 */
suspend fun awaitDeviceGrant(
    grant: DeviceGrant,
    now: () -> Long,
    sleep: suspend (Long) -> Unit = ::oauthSleep,
    poll: suspend (deviceCode: String) -> DevicePoll,
): OauthTokens {
    // Absolute end in ms: an expiresInSec of 600 puts it 600_000 ms after the first now().
    val deadline = now() + grant.challenge.expiresInSec * 1_000
    // Clamped to at least one second so an interval of 0 cannot spin the loop; 5 becomes 5_000 ms.
    var intervalMs = grant.challenge.intervalSec.coerceAtLeast(1) * 1_000
    var failures = 0
    while (now() < deadline) {
        val step = poll(grant.deviceCode)
        // Any other outcome resets the count, so only failures in a row end the flow.
        if (step !is DevicePoll.Failed) failures = 0
        when (step) {
            is DevicePoll.Pending -> sleep(minOf(intervalMs, (deadline - now()).coerceAtLeast(0)))
            is DevicePoll.SlowDown -> {
                intervalMs += SLOW_DOWN_MS
                // The wider interval stays for every later poll: 5 s becomes 10 s, then 15 s. Each
                // sleep is capped at the time left.
                sleep(minOf(intervalMs, (deadline - now()).coerceAtLeast(0)))
            }
            is DevicePoll.Tokens -> return step.tokens
            is DevicePoll.Rejected -> if (!step.terminal) sleep(minOf(intervalMs, (deadline - now()).coerceAtLeast(0))) else throw AccountSignInException(
                when (step.code) {
                    "expired_token" -> AccountSignInFailure.Expired
                    "access_denied", "authorization_denied" -> AccountSignInFailure.Denied
                    else -> AccountSignInFailure.Rejected
                },
                step.code,
            )
            is DevicePoll.Failed -> {
                failures++
                if (failures >= MAX_POLL_FAILURES) {
                    throw AccountSignInException(AccountSignInFailure.Network, cause = step.error)
                }
                sleep(minOf(intervalMs, (deadline - now()).coerceAtLeast(0)))
            }
        }
    }
    throw AccountSignInException(AccountSignInFailure.TimedOut, "expired")
}

/** `error` field values that mean the credential is gone for good, as opposed to a transient blip. */
internal val TERMINAL_REFRESH =
    setOf(
        "invalid_grant",
        "invalid_refresh_token",
        "token_expired",
        "refresh_token_expired",
        "refresh_token_invalidated",
        "refresh_token_reused",
    )

/**
 * Null when the key is missing, the value is not a primitive, or it is not a JSON string, so a
 * numeric 3 never reads as "3".
 */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
