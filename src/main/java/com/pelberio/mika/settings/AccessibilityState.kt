package com.pelberio.mika.settings

/** Mika's accessibility service: running, switched on but not running, or off. */
enum class AccessibilityState { On, EnabledNotRunning, Off }
