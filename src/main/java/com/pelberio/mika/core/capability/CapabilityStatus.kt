package com.pelberio.mika.core.capability

/** Whether a capability can serve the run: fully, or with the parts named in [Degraded.reason] missing. */
sealed interface CapabilityStatus {
    data object Available : CapabilityStatus

    data class Degraded(val reason: String) : CapabilityStatus
}
