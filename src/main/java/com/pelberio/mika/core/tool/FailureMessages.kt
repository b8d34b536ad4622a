package com.pelberio.mika.core.tool

/** What each failure code a tool reports tells the model. */
val FAILURE_MESSAGES: Map<String, String> = mapOf(
    "wheel_at_end" to "The wheel reached its end without showing the value; the value may not be on it.",
    "wheel_not_moving" to "The wheel did not move; it may need a swipe on it instead.",
    "not_a_wheel" to "The element is not a picker wheel; give the wheel itself or the item it shows.",
    "wheel_unreadable" to "The values on the wheel could not be read; look at the screen to set it.",
    "wheel_not_reached" to "The wheel did not get to the value.",
)
