package com.pelberio.mika.core.uistate

/** A screen event (notification, toast, window change ...) of [type] from [packageName]. */
data class ScreenEvent(val type: String, val packageName: String?, val text: String?)

/** A line of text read off the screen. */
class VisibleTextLine

/** What a screen check found on the current screen. */
class ScreenCheck
