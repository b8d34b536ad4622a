package com.pelberio.mika.core.observation

import com.pelberio.mika.core.uistate.ScreenSnapshot

/** A fresh reading of a screen, with its screenshot when one was asked for. */
class Look(val snapshot: ScreenSnapshot, val image: ByteArray?)
