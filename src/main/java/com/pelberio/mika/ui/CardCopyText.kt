/*
 * Both labels are getters, so tr resolves the string resource on each access.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

// Labels on the chat cards.
internal object CardCopyText {
    val NEW_CHAT: String
        get() = tr(R.string.chat_new)
    val CONTINUE_LAST: String
        get() = tr(R.string.card_continue_last)
}
