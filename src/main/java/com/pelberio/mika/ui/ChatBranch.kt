package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.userscreen.UserScreenMessage

/**
 * Finished, failed and cancelled exchanges can be branched from.
 */
val ExchangeStatus.branchable: Boolean
    get() = this is ExchangeStatus.Done ||
        this is ExchangeStatus.Failed ||
        this is ExchangeStatus.Cancelled

/**
 * True when [turn] is a settled exchange in range and branching isn't blocked.
 */
fun canBranchAt(exchanges: List<Exchange>, turn: Int, blocked: Boolean): Boolean =
    !blocked && turn >= 0 && turn < exchanges.size && exchanges[turn].status.branchable

/**
 * Like [canBranchAt], but the turn also needs a non-blank goal.
 */
fun canRetryAt(exchanges: List<Exchange>, turn: Int, blocked: Boolean): Boolean =
    canBranchAt(exchanges, turn, blocked) && !exchanges[turn].goal.isBlank()

// Parses the turn index from keys like `r3` or `u3`.
private fun turnOf(key: String, prefix: String): Int? {
    // Keys with the other prefix, such as u3 when asking for r, give null.
    if (!key.startsWith(prefix)) return null
    // Anything after the prefix that is not an integer gives null; r-1 gives -1, which canBranchAt
    // then rejects.
    return key.removePrefix(prefix).toIntOrNull()
}

/**
 * The branchable turn behind an `r<i>` key, or null.
 */
fun branchableTurn(exchanges: List<Exchange>, key: String, blocked: Boolean): Int? {
    val i = turnOf(key, "r") ?: return null
    return i.takeIf { canBranchAt(exchanges, i, blocked) }
}

/**
 * The typed text of a turn, with page, quote, attachment and screen markers stripped.
 */
fun retryText(raw: String): String {
    // Markers are peeled in this order: page, quote, attachments, then screen; needsReattach uses
    // the same order so both read the same text.
    val parsed = AttachmentMessage.parse(QuoteMessage.words(AttachedPage.words(raw)))
    return UserScreenMessage.parse(parsed.words).words.trim()
}

/**
 * Whether a retried turn carried attachments or a screen that must be attached again.
 */
fun needsReattach(raw: String): Boolean {
    val parsed = AttachmentMessage.parse(QuoteMessage.words(AttachedPage.words(raw)))
    // True if either layer found something, even when the typed text left over is blank.
    return parsed.hasAttachments || UserScreenMessage.parse(parsed.words).hasScreen
}

/**
 * The retryable turn behind a `u<i>` key, or null.
 */
fun retryableTurn(exchanges: List<Exchange>, key: String, blocked: Boolean): Int? {
    val i = turnOf(key, "u") ?: return null
    return i.takeIf { canRetryAt(exchanges, i, blocked) }
}
