package com.pelberio.mika.core.shell

/** The search for the phone's wireless-debugging pairing service. */
sealed class PairingDiscovery {
    data class Found(val port: Int) : PairingDiscovery()
    data object Searching : PairingDiscovery()
    data object Idle : PairingDiscovery()
}
