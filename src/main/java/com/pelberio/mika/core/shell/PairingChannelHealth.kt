package com.pelberio.mika.core.shell

/** The pairing notification channel: fine, turned off, or below heads-up importance. */
enum class PairingChannelHealth { Ok, Off, Lowered }
