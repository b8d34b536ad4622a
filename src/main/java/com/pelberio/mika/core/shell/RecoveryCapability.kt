package com.pelberio.mika.core.shell

/** The recovery capabilities Mika can apply through the builtin shell, each a separate consent. */
enum class RecoveryCapability {
    /**
     * Declaration order is the order that RecoveryConsent.pending lists capabilities.
     */
    Accessibility,

    BatteryWhitelist,

    RestoreAfterReboot,

    /**
     * Along with RestoreAfterReboot, this is the only capability that writes secure settings.
     */
    AutoWirelessDebugging,
    ;

    /** Capabilities that write secure settings. */
    val writesSecureSettings: Boolean
        get() = this == RestoreAfterReboot || this == AutoWirelessDebugging
}
