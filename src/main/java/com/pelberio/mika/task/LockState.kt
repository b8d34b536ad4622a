package com.pelberio.mika.task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Whether the screen is locked: off, or on behind the keyguard. Read once at construction and
 * again on each [refresh], off the caller's thread on [scope].
 */
class LockState(private val read: () -> Reading, private val scope: CoroutineScope) {
    data class Reading(val interactive: Boolean, val keyguardLocked: Boolean) {
        val locked: Boolean get() = !interactive || keyguardLocked
    }

    private val _locked = MutableStateFlow(read().locked)
    val locked: StateFlow<Boolean> = _locked

    fun refresh() {
        scope.launch { _locked.value = read().locked }
    }
}
