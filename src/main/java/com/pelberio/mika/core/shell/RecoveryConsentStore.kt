package com.pelberio.mika.core.shell

import kotlinx.coroutines.flow.StateFlow

/** Persistence for the recovery-consent choices. */
interface RecoveryConsentStore {
    /**
     * save takes a whole RecoveryConsent, so applied and declined are written together.
     */
    val consent: StateFlow<RecoveryConsent>
    fun save(consent: RecoveryConsent)
}
