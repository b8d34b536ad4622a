/*
 * Runs a browser sign-in to ChatGPT over a loopback redirect and turns the returned callback into
 * a ChatGptSession. signInWithChatGpt opens the loopback listener, mints an attempt, sends the
 * browser to the authorize URL and waits for a callback whose state matches the attempt. The
 * matching callback is finished while the tab is still waiting, so the page it receives can report
 * success or the exact SignInException. finishSignIn bounds that work with a watchdog and turns
 * every non-cancellation failure into a Result. completeSignIn reads the code, exchanges it,
 * verifies the id token and requires the plan scope before building the session.
 */
package com.pelberio.mika.core.chatgpt

import com.pelberio.mika.core.oauth.LoopbackCallback
import com.pelberio.mika.core.oauth.OauthTokenResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Mika's side of the auth_url round: mint the attempt, then carry the right session through. */
suspend fun signInWithChatGpt(
    auth: ChatGptAuth,
    hostId: String,
    clientId: String?,
    previous: ChatGptSession?,
    openBrowser: (String) -> Unit,
    onRegistered: (String) -> Unit,
    page: (SignInException?) -> String,
    timeoutMs: Long = 300_000L,
    finishTimeoutMs: Long = FINISH_WATCHDOG_MS,
    now: () -> Long = System::currentTimeMillis,
): ChatGptSession {
    // Written inside the callback handler and read only after the listener is closed, so the
    // result outlives the callback scope.
    var outcome: Result<ChatGptSession>? = null
    LoopbackCallback.open().use { callback ->
        val attempt = auth.newAttempt(callback.redirectUri)
        // The old id token is offered as a hint only if that session was signed in under this same
        // client; the email hint needs only a non-null clientId.
        val same = previous?.takeIf { it.signedIn && it.clientId == clientId }
        openBrowser(
            auth.authorizeUrl(attempt, clientId, hostId, same?.idToken, previous?.email.takeIf { clientId != null }),
        )
        // Finish the sign-in while the callback is held, so the page can report the outcome.
        callback.await(timeoutMs, { it["state"] == attempt.state }) { returned ->
            val settled = finishSignIn(finishTimeoutMs) {
                completeSignIn(auth, returned, attempt, clientId, onRegistered, now)
            }.also { outcome = it }
            // The cast holds because finishSignIn wraps every failure it returns as a
            // SignInException.
            page(settled.exceptionOrNull() as SignInException?)
        } ?: throw SignInException(SignInFailure.TimedOut)
    }
    return outcome!!.getOrThrow()
}

// How long finishing a sign-in may take once the callback has arrived.
private const val FINISH_WATCHDOG_MS = 20_000L

private suspend fun finishSignIn(
    timeoutMs: Long,
    block: suspend () -> ChatGptSession,
): Result<ChatGptSession> = try {
    Result.success(withTimeout(timeoutMs) { block() })
} catch (e: TimeoutCancellationException) {
    // This clause must come before the CancellationException one, because a timeout is itself a
    // cancellation; with 20_000 ms the message reads "no answer in 20s".
    Result.failure(SignInException(SignInFailure.Network, "no answer in ${timeoutMs / 1000}s", e))
} catch (e: CancellationException) {
    // Rethrown so that cancelling the caller still cancels, instead of being reported as a Network
    // failure.
    throw e
} catch (e: SignInException) {
    Result.failure(e)
} catch (e: Exception) {
    Result.failure(SignInException(SignInFailure.Network, e.message.orEmpty(), e))
}

/** The slow part, on its own so Mika can bound it: everything between the tab loading the
 *  callback and Mika being able to say so. */
internal suspend fun completeSignIn(
    auth: ChatGptAuth,
    params: Map<String, String>,
    attempt: SignInAttempt,
    clientId: String?,
    onRegistered: (String) -> Unit,
    now: () -> Long,
): ChatGptSession {
    val (code, used) = auth.readCallback(params, attempt, clientId)
    // onRegistered is called before the exchange, and only when the callback reports a client
    // other than the one passed in.
    if (used != clientId) onRegistered(used)
    val tokens = when (val result = auth.exchange(used, code, attempt)) {
        is OauthTokenResult.Ok -> result.tokens
        is OauthTokenResult.Rejected -> throw ChatGptAuth.rejected(result)
        is OauthTokenResult.Failed -> throw SignInException(SignInFailure.Network, result.error.message.orEmpty(), result.error)
    }
    val idToken = tokens.idToken ?: throw SignInException(SignInFailure.IdToken, "no id_token")
    // Checked against the client it was issued for and this attempt's nonce.
    val claims = auth.verifyIdToken(idToken, used, attempt.nonce)
    if ("chatgpt.tokens.use.direct" !in tokens.scopes) {
        throw SignInException(
            SignInFailure.NoPlanScope,
            "scope",
            errorCode = "no_plan_scope",
        )
    }
    // An expires_in of 3600 s read at now = 1_000_000 ms gives tokenExpiresAt = 4_600_000 ms; a
    // missing refresh token is stored as empty.
    return ChatGptSession(
        clientId = used,
        accountId = claims.sub,
        email = claims.email,
        accessToken = tokens.accessToken,
        refreshToken = tokens.refreshToken.orEmpty(),
        idToken = idToken,
        tokenExpiresAt = now() + tokens.expiresInSec * 1000,
        scopes = tokens.scopes,
    )
}

/** A ChatGPT account connection, stored encrypted as the provider's key ([toJson]). */
data class ChatGptSession(
    val clientId: String,
    val accountId: String,
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val idToken: String,
    val tokenExpiresAt: Long,
    val scopes: List<String>,
) {
    /** Signed out keeps who it was (for the next sign-in's hints) and drops the tokens. */
    val signedIn: Boolean get() = accessToken.isNotEmpty() || refreshToken.isNotEmpty()

    fun signedOut(): ChatGptSession = copy(accessToken = "", refreshToken = "", idToken = "", tokenExpiresAt = 0)

    fun toJson(): String = buildJsonObject {
        put("clientId", clientId)
        put("accountId", accountId)
        put("email", email)
        put("accessToken", accessToken)
        put("refreshToken", refreshToken)
        put("idToken", idToken)
        put("tokenExpiresAt", tokenExpiresAt)
        putJsonArray("scopes") { scopes.forEach { add(it) } }
    }.toString()

    companion object {
        /** The stored session; null for no text or text that is not one. */
        fun fromJson(text: String?): ChatGptSession? = runCatching {
            val o = Json.parseToJsonElement(text!!).jsonObject
            fun s(k: String) = o.getValue(k).jsonPrimitive.content
            ChatGptSession(
                s("clientId"), s("accountId"), s("email"), s("accessToken"), s("refreshToken"), s("idToken"),
                o.getValue("tokenExpiresAt").jsonPrimitive.long,
                o["scopes"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
            )
        }.getOrNull()
    }
}
