/*
 * Formats token totals as localized text. conversation picks the partial or complete string
 * resource, and conversationSubtitle totals the ended runs through ConversationTokens.of,
 * returning null when that gives no total.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.record.ConversationTokens
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.i18n.tr

object ChatTokensCopy {
  /** 帶單位的 Token 數量。 */
  fun amount(n: Long) = "${UsageCopy.tokens(n)} Token"

  fun conversation(t: ConversationTokens): String = tr(
    if (t.partial) R.string.chat_conversation_tokens_partial
    else R.string.chat_conversation_tokens,
    amount(t.tokens),
  )

  /** 由已結束的 run 算對話合計副標；無 token 資料則 null。 */
  fun conversationSubtitle(endedRuns: List<String>, metrics: Map<String, RunMetrics>): String? =
    ConversationTokens.of(endedRuns, metrics)?.let { conversation(it) }
}
