package com.pelberio.mika.mcp

object McpModes {
    /** Where the listener binds: nowhere, loopback only (USB through adb forward), or all interfaces. */
    enum class Listen { Off, Loopback, PrivateNetworks }

    /** The network switch wins, since its binding also serves loopback. */
    fun listen(network: Boolean, usb: Boolean): Listen = when {
        network -> Listen.PrivateNetworks
        usb -> Listen.Loopback
        else -> Listen.Off
    }
}
