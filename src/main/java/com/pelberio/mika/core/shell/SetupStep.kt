package com.pelberio.mika.core.shell

/** The phone setup wizard's steps, in the order they are done (ordinals are compared). */
enum class SetupStep { DeveloperOptions, UsbDebugging, Accessibility, WirelessDebugging, PairingCode, Connect }

enum class SetupPhase { Unavailable, Guide, Working, Failed, Success }

enum class StepMark { Todo, Current, Done, Skipped, Failed }
