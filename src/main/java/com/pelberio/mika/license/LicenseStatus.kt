package com.pelberio.mika.license

/** What the stored licence credential allows now (see [LicenseStore.refresh]). */
sealed interface LicenseStatus {
    val isActive: Boolean get() = this is Active

    /** No credential, or one that failed verification. */
    data object Inactive : LicenseStatus

    /** [exp] is in epoch seconds; null for the permanent plan. */
    data class Active(val plan: String, val exp: Long?) : LicenseStatus

    data class Expired(val plan: String, val exp: Long) : LicenseStatus
}
