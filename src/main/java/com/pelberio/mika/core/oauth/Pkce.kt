package com.pelberio.mika.core.oauth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** PKCE (RFC 7636) + CSRF state helpers. Base64URL without padding. */
object Pkce {
    private val random = SecureRandom()

    /** High-entropy code_verifier. 32 random bytes ⇒ 43 base64url chars. */
    fun verifier(bytes: Int = 32): String = randomString(bytes)

    /** S256 code_challenge = base64url(sha256(verifier)). */
    fun challenge(verifier: String): String =
        b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** Unguessable non-empty state for CSRF binding. */
    fun state(): String = randomString(24)

    /**
     * n bytes encode to ceil(4n/3) unpadded chars, e.g. 24 bytes give a 32-char state.
     */
    private fun randomString(bytes: Int): String {
        val b = ByteArray(bytes)
        random.nextBytes(b)
        return b64url(b)
    }

    /**
     * The URL-safe alphabet without padding keeps values usable unescaped in query strings.
     */
    private fun b64url(b: ByteArray) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)
}
