package com.pelberio.mika.core.oauth

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Validates OAuth issuer / redirect / token / API URLs against a host allowlist.
 * Ensures https-only (local loopback excepted), no embedded credentials, and
 * exact host match.
 */
object OauthUrls {
    /** Returns an HttpUrl for [url] only if it passes the host/scheme policy. */
    fun check(url: String, allowedHosts: Set<String>): HttpUrl {
        if (!allowed(url, allowedHosts)) {
            throw AccountSignInException(AccountSignInFailure.BadIssuer, reason = "host")
        }
        // allowed() returns false for anything toHttpUrlOrNull cannot parse, so this assertion
        // cannot fail.
        return url.toHttpUrlOrNull()!!
    }

    fun allowed(url: String, allowedHosts: Set<String>): Boolean {
        val u = url.toHttpUrlOrNull() ?: return false
        // No embedded credentials.
        if (u.username.isNotEmpty()) return false
        // https unless it's the loopback callback host.
        val isLoopback = u.host == "127.0.0.1" || u.host == "localhost"
        if (!isLoopback && u.scheme != "https") return false
        // Exact match only: a subdomain of an allowed host is not accepted unless it is listed
        // itself.
        return allowedHosts.contains(u.host)
    }
}
