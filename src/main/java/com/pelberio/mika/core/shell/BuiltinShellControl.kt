package com.pelberio.mika.core.shell

import kotlinx.coroutines.flow.StateFlow

/** The built-in shell helper as the setup screens and recovery see it. */
interface BuiltinShellControl {
    val status: StateFlow<BuiltinShellStatus>

    /** The search for the wireless-debugging pairing port. */
    val pairingDiscovery: StateFlow<PairingDiscovery>

    /** Whether this phone's wireless debugging has paired with Mika. */
    val paired: Boolean

    /** How the helper comes back after it stopped. */
    val restart: HelperRestart

    /** Connects again and starts the helper. */
    suspend fun retry()

    /** Connects through [port], the wireless-debugging port the user read off the screen. */
    suspend fun selectPairingPort(port: Int)
}
