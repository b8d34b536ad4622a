package com.pelberio.mika.settings

/** Light or dark pages: as the system says, or fixed. */
enum class ThemeMode { System, Light, Dark }
