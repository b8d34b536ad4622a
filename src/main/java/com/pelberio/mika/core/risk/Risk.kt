package com.pelberio.mika.core.risk

/** Actions that cannot be taken back and need the user's approval first. */
enum class IrrevAction { order, pay, subscribe, transfer }

/** What on the screen a tool acts on, for the confirmation gate's check. */
enum class GateTarget { Tap, Swipe, Interact, FileControl }
