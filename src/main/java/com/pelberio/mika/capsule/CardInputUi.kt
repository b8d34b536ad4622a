package com.pelberio.mika.capsule

import androidx.compose.ui.graphics.ImageBitmap
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.voice.HoldToTalk

/** A captured screen waiting in the card's input, with its thumbnail. */
data class PendingScreen(val shot: CapturedScreen, val thumb: ImageBitmap)

/** The card's input: whether the keyboard is [open], the typed [draft] and an attached [screen]. */
data class CardInputUi(
    val open: Boolean = false,
    val draft: String = "",
    val screen: PendingScreen? = null,
) {
    /** The card closed: the keyboard goes and the captured screen is dropped; the draft stays. */
    fun collapsed(): CardInputUi = copy(open = false, screen = null)

    /** Spoken words joined onto the draft. */
    fun withSpoken(text: String): CardInputUi = copy(draft = HoldToTalk.join(draft, text))
}
