package com.pelberio.mika.core.shell

/**
 * The recovery-consent state: which capabilities the user has declined, which ones have been
 * applied, and which are still pending.
 */
data class RecoveryConsent(
    /** Capabilities that have been applied. */
    val applied: Set<RecoveryCapability> = emptySet(),
    /** Capabilities the user has refused. Everything else is granted by default. */
    val declined: Set<RecoveryCapability> = emptySet(),
) {
    /** Whether Mika may act on [c] — true unless the user declined it. */
    fun wants(c: RecoveryCapability): Boolean = c !in declined

    /** Whether [c] has been applied. */
    fun isApplied(c: RecoveryCapability): Boolean = c in applied

    /** Capabilities that are wanted but not yet applied. */
    val pending: List<RecoveryCapability>
        get() = RecoveryCapability.entries.filter { wants(it) && !isApplied(it) }

    /** Record the user's choice: ON clears the refusal, OFF records it. */
    fun chose(c: RecoveryCapability, on: Boolean): RecoveryConsent =
        copy(declined = if (on) declined - c else declined + c)

    /** Mark [c] applied or not applied. */
    fun withApplied(c: RecoveryCapability, on: Boolean): RecoveryConsent =
        copy(applied = if (on) applied + c else applied - c)
}
