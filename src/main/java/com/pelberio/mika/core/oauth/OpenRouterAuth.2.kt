package com.pelberio.mika.core.oauth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Run the full OpenRouter sign-in over a loopback callback at `localhost`.
 * [openBrowser] opens the consent URL; [page] renders the browser-tab result for the exchange outcome
 * (null on success). Returns the string produced by the code exchange.
 */
suspend fun signInWithOpenRouter(
    auth: OpenRouterAuth,
    openBrowser: (String) -> Unit,
    page: (AccountSignInException?) -> String,
    timeoutMs: Long = 5 * 60 * 1000L,
    finishTimeoutMs: Long = 20_000L,
): String {
    var outcome: Result<String>? = null
    LoopbackCallback.open().use {
        val attempt = auth.newAttempt(it.redirectUri("localhost"))
        openBrowser(auth.authorizeUrl(attempt))
        it.await(timeoutMs, { p -> auth.accepts(p, attempt) }) { p ->
            val r = try {
                Result.success(withTimeout(finishTimeoutMs) { auth.exchange(auth.readCallback(p, attempt), attempt) })
            } catch (e: TimeoutCancellationException) {
                Result.failure(AccountSignInException(AccountSignInFailure.Network, "timeout", e))
            } catch (e: CancellationException) {
                // TimeoutCancellationException is a CancellationException, so it must be caught
                // first; any other cancellation is rethrown rather than reported as a sign-in
                // failure.
                throw e
            } catch (e: AccountSignInException) {
                Result.failure(e)
            } catch (e: Exception) {
                Result.failure(AccountSignInException(AccountSignInFailure.Network, cause = e))
            }
            outcome = r
            // The browser tab gets a failure page, but the error is still thrown to the caller
            // below.
            page(r.exceptionOrNull() as AccountSignInException?)
        } ?: throw AccountSignInException(AccountSignInFailure.TimedOut)
    }
    // outcome is set only inside the handler; a timed-out await has already thrown.
    return outcome!!.getOrThrow()
}
