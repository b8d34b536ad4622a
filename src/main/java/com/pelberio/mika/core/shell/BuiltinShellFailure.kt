package com.pelberio.mika.core.shell

/** Why the helper could not start; [duringPairing] failures send the wizard back to the code step. */
enum class BuiltinShellFailure(val duringPairing: Boolean = false) {
    PairingWindowClosed(duringPairing = true),
    ConnectFailed,
    UsbHelperStopped,
    Unknown,
}
