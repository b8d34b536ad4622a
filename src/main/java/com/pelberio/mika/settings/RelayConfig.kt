package com.pelberio.mika.settings

/** The relay pairing as shown: [gateway] is empty when not paired. */
data class RelayConfig(
    val enabled: Boolean = false,
    val gateway: String = "",
    val deviceAccess: Boolean = false,
    val autoConnect: Boolean = true,
) {
    val paired: Boolean get() = gateway.isNotEmpty()
}
