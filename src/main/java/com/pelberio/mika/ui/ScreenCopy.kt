package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.i18n.tr

/** Wording around what the user sent with a message. */
object ScreenCopy {
    /** The user's own words of a message, without its quote and attachment lines. */
    fun plain(text: String): String = AttachmentLines.words(QuoteMessage.words(text))

    /** The action that sends what is on screen to Mika. */
    val SEND_SCREEN: String get() = tr(R.string.capsule_send_screen)
}
