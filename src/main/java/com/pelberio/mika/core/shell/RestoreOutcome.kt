package com.pelberio.mika.core.shell

/**
 * How Mika's setup came back after the last reboot: [Restored]; [NoPermission] when the permission
 * to write secure settings was gone; [Failed] when the system refused the write.
 */
enum class RestoreOutcome { Restored, NoPermission, Failed }

/** How Mika's accessibility service, meant to stay on, was found when the app started: turned off, or on but not running. */
enum class AccessibilityLoss { Disabled, NotRunning }
