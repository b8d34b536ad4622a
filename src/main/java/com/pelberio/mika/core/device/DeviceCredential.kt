package com.pelberio.mika.core.device

/** How the phone's screen lock is opened. */
enum class CredentialKind { Pin, Password }

object DeviceCredential {
    /** A PIN is 4 to 16 digits; a password 4 to 64 characters without line breaks. */
    fun valid(kind: CredentialKind, chars: CharArray): Boolean = when (kind) {
        CredentialKind.Pin -> chars.size in 4..16 && chars.all { it in '0'..'9' }
        CredentialKind.Password -> chars.size in 4..64 && chars.none { it == '\n' || it == '\r' }
    }
}
