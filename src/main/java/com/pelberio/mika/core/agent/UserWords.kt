package com.pelberio.mika.core.agent

import com.pelberio.mika.core.tool.ToolDispatcher

// The words a user wrote, out of message text that also carries markup.
object UserWords {
    // what was typed, with quote and attachment markup taken out.
    fun typed(text: String, tools: ToolDispatcher) = AttachmentLines.words(QuoteMessage.words(tools.userWords(text)))

    // what was typed, preceded by the quoted text when the quote is of the user's own words.
    fun said(text: String, tools: ToolDispatcher) =
        listOfNotNull(QuoteMessage.parse(tools.userWords(text)).quote?.takeIf { it.from == QuoteMessage.From.You }?.text, typed(text, tools))
            .filter(String::isNotBlank).joinToString("\n")
}
