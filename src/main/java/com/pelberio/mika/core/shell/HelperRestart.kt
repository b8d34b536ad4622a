package com.pelberio.mika.core.shell

/** How the helper can be started again: over paired wireless debugging, by the USB command, or not at all. */
enum class HelperRestart { Wireless, UsbCommand, None }
