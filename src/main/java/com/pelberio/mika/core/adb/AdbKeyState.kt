package com.pelberio.mika.core.adb

/** How the stored adb key looked the last time it was looked at. */
enum class AdbKeyState { NotLoaded, Loaded, Created, Unreadable }
