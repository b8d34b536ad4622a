package com.pelberio.mika.core.uistate

/** How a wait for an app another task holds ended. */
enum class AppWait { Free, WouldDeadlock, TimedOut, Unsupported }
