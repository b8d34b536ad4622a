package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.i18n.tr

/** Wording around what the user sent with a message. */
object ScreenCopy {
    /** The user's own words of a message, without its quote and attachment lines. */
    fun plain(text: String): String = AttachmentLines.words(QuoteMessage.words(text))

    /** The tag under a shared screen that has not loaded. */
    val TAG: String get() = tr(R.string.screen_tag)

    /** The notice in place of a screen of an app the user does not share. */
    val BLOCKED: String get() = tr(R.string.screen_blocked)

    /** The tag under a shared screen: the app it showed. */
    fun tag(screen: UserScreen): String = tr(R.string.screen_tag_app, screen.app)

    /** The action that sends what is on screen to Mika. */
    val SEND_SCREEN: String get() = tr(R.string.capsule_send_screen)
}
