package com.pelberio.mika.core.shell

/** What the user can do about a [BuiltinShellStatus.Failed]. */
enum class BuiltinShellFix { Retry, RePair, OpenWifi, OpenWirelessDebugging, RunUsbCommand }
