package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.i18n.tr

/** Wording of the chat screen's title and subtitle. */
object ChatCopy {
    /** How a subtitle is coloured. */
    enum class Tone { Accent, Warn, Ok }

    val KEPT_PAGE: String get() = tr(R.string.kept_capsule)

    /** The words for an action's effect kind (RunEvent.Activity.effect): only an action that changed nothing is told; "" otherwise. */
    fun effectLabel(effect: String?): String = if (effect == "none") tr(R.string.effect_none) else ""

    /** What a tap on the voice button says. */
    val HOLD_TO_TALK: String get() = tr(R.string.capsule_voice_talk)

    /** A message as a one-line title: the user's own words, without the attached page's block, quote and attachment lines. */
    fun plainTitle(text: String): String = ScreenCopy.plain(AttachedPage.words(text)).lineSequence()
        .map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()

    /** A conversation's title from its first request; empty when there is none. */
    fun title(exchanges: List<Exchange>): String =
        exchanges.firstOrNull { it.goal.isNotBlank() }?.goal?.let(::plainTitle).orEmpty()

    /** What the live exchange is doing, with its tone; null once it has ended. */
    fun subtitle(ex: Exchange?, place: String?): Pair<String, Tone>? = when (val s = ex?.status) {
        null, is ExchangeStatus.Done, is ExchangeStatus.Failed, is ExchangeStatus.Cancelled -> null
        ExchangeStatus.Working ->
            (place ?: ex.progressNote.takeIf { it.isNotBlank() } ?: tr(R.string.chat_working)) to Tone.Accent
        is ExchangeStatus.NeedsInput -> tr(R.string.chat_wait_answer) to Tone.Warn
        is ExchangeStatus.NeedsConfirmation -> tr(R.string.chat_wait_approval) to Tone.Warn
        is ExchangeStatus.NeedsTakeover, ExchangeStatus.WaitingUnlock -> tr(R.string.chat_waiting_for_you) to Tone.Warn
        is ExchangeStatus.Paused -> tr(R.string.chat_paused) to Tone.Warn
        is ExchangeStatus.Queued -> tr(R.string.chat_queued) to Tone.Accent
    }

    /** The placeholder over the composer while voice input is held, by what the message will do. */
    fun voicePlaceholder(mode: ComposerMode): String = tr(
        if (mode == ComposerMode.Busy) R.string.chat_placeholder_busy else R.string.chat_empty_prompt)

    /** An elapsed time as m:ss. */
    fun clock(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }
}
