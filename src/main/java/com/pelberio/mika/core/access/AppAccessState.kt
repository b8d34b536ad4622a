package com.pelberio.mika.core.access

/**
 * Which apps the agent may not control and which may share their screen. [available] false means
 * the stored settings could not be read: everything is refused until they are reset.
 */
data class AppAccessState(
    val blocked: Set<String> = emptySet(),
    val shareAllowed: Set<String> = emptySet(),
    val classifications: Map<String, AppClassification> = emptyMap(),
    val available: Boolean = true,
    val revision: Long = 0,
) {
    /** Why the agent may not act on [pkg], or null when it may. */
    fun denial(pkg: String?): AppAccessDenied? = when {
        !available -> AppAccessDenied(AppAccessDenied.UNAVAILABLE, pkg)
        pkg != null && pkg in blocked -> AppAccessDenied(AppAccessDenied.BLOCKED, pkg)
        else -> null
    }

    /** Whether a screenshot of [pkg] may be sent to Mika. */
    fun canShare(pkg: String): Boolean = available && pkg !in blocked && pkg in shareAllowed
}
