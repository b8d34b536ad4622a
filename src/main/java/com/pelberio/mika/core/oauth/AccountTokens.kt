package com.pelberio.mika.core.oauth

import com.pelberio.mika.core.model.BearerToken
import com.pelberio.mika.core.model.ModelError
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * An account connection's access token, refreshed when stale or when a caller asks; concurrent
 * callers coalesce into one refresh. A terminal refusal signs the connection out.
 */
class AccountTokens(
    private val label: String,
    private val refresh: suspend (AccountSession) -> OauthTokenResult,
    private val load: () -> AccountSession?,
    private val save: (before: AccountSession, after: AccountSession) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) : BearerToken {
    private val mutex = Mutex()
    override val refreshable = true

    override suspend fun get(refresh: Boolean): String {
        val seen = load()?.accessToken
        return mutex.withLock {
            val s = load()?.takeIf { it.signedIn } ?: throw ModelError.SignInExpired(label)
            // Another caller refreshed while this one waited: use its token.
            if (s.accessToken.isNotEmpty() && s.accessToken != seen) return@withLock s.accessToken
            if (!refresh && s.accessToken.isNotEmpty() && s.expiresAtMs > now() + EARLY_MS) return@withLock s.accessToken
            when (val r = this.refresh(s)) {
                is OauthTokenResult.Ok -> {
                    val t = r.tokens
                    val next = s.copy(
                        accessToken = t.accessToken,
                        refreshToken = t.refreshToken ?: s.refreshToken,
                        expiresAtMs = now() + t.expiresInSec * 1000,
                        scopes = t.scopes.ifEmpty { s.scopes },
                        apiBase = t.apiBase ?: s.apiBase,
                    )
                    save(s, next)
                    next.accessToken
                }
                is OauthTokenResult.Rejected -> {
                    if (r.terminal) save(s, s.signedOut())
                    throw ModelError.SignInExpired(label)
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
