package com.pelberio.mika.core.chatgpt

import com.pelberio.mika.core.model.BearerToken
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.oauth.OauthTokenResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The ChatGPT connection's access token, refreshed when stale or when a caller asks; concurrent
 * callers coalesce into one refresh. A refused refresh signs the connection out.
 */
class ChatGptTokens(
    private val auth: ChatGptAuth,
    private val load: () -> ChatGptSession?,
    private val save: (ChatGptSession) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) : BearerToken {
    private val mutex = Mutex()
    override val refreshable = true

    override suspend fun get(refresh: Boolean): String {
        val seen = load()?.accessToken
        return mutex.withLock {
            val s = load()?.takeIf { it.signedIn } ?: throw ModelError.SignInExpired()
            // Another caller refreshed while this one waited: use its token.
            if (s.accessToken.isNotEmpty() && s.accessToken != seen) return@withLock s.accessToken
            if (!refresh && s.accessToken.isNotEmpty() && s.tokenExpiresAt > now() + EARLY_MS) return@withLock s.accessToken
            if (s.refreshToken.isEmpty()) throw ModelError.SignInExpired()
            when (val r = auth.refresh(s.clientId, s.refreshToken)) {
                is OauthTokenResult.Ok -> {
                    val t = r.tokens
                    val next = s.copy(
                        accessToken = t.accessToken,
                        refreshToken = t.refreshToken ?: s.refreshToken,
                        idToken = t.idToken ?: s.idToken,
                        tokenExpiresAt = now() + t.expiresInSec * 1000,
                        scopes = t.scopes.ifEmpty { s.scopes },
                    )
                    save(next)
                    next.accessToken
                }
                is OauthTokenResult.Rejected -> {
                    save(s.signedOut())
                    throw ModelError.SignInExpired()
                }
                is OauthTokenResult.Failed -> throw r.error
            }
        }
    }

    private companion object {
        /** Refresh this long before the token runs out. */
        const val EARLY_MS = 60_000L
    }
}
