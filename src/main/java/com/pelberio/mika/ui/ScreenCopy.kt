package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.QuoteMessage

/** Wording around what the user sent with a message. */
object ScreenCopy {
    /** The user's own words of a message, without its quote and attachment lines. */
    fun plain(text: String): String = AttachmentLines.words(QuoteMessage.words(text))
}
