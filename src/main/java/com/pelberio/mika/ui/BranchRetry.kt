package com.pelberio.mika.ui

/**
 * What is needed to retry a turn in a conversation: its id, the text to prefill, and whether
 * attachments must be attached again.
 */
data class BranchRetry(val conversationId: String, val prefill: String, val needsReattach: Boolean)
