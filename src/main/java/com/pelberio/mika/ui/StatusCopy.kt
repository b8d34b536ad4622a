package com.pelberio.mika.ui

import com.pelberio.mika.settings.ChannelRow
import com.pelberio.mika.ui.components.ValueTone

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.RunProgress
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Problem

/** Wording of a run's status on the notices and cards. */
object StatusCopy {
    /** How far a counted stretch of steps is. */
    fun progress(p: RunProgress): String = when (p) {
        is RunProgress.Replay -> tr(R.string.status_replay_progress, p.k, p.n)
    }

    /** What a payment handed to the user is about, one line each; null when nothing is known. */
    fun paymentLines(item: String?, amount: String?, address: String?): String? =
        listOfNotNull(item, amount?.let { tr(R.string.confirm_amount, it) }, address)
            .takeIf { it.isNotEmpty() }?.joinToString("\n")

    val NOTIFICATIONS: String get() = tr(R.string.settings_row_notifications)
    val NOTIF_FOOTER: String get() = tr(R.string.status_notif_footer)
    val NOTIF_APP_SUBTITLE_ON: String get() = tr(R.string.status_notif_app_on)
    val NOTIF_APP_SUBTITLE_OFF: String get() = tr(R.string.status_notif_app_off)
    val HEADS_UP_ACTION: String get() = tr(R.string.status_notif_allow)
    val ATTENTION_CHANNEL: String get() = tr(R.string.status_channel_attention)
    val RESULT_CHANNEL: String get() = tr(R.string.status_channel_result)
    val PROGRESS_CHANNEL: String get() = tr(R.string.status_channel_progress)
    val NOTIF_ATTENTION_WHEN: String get() = tr(R.string.status_channel_attention_when)
    val NOTIF_RESULT_WHEN: String get() = tr(R.string.status_channel_result_when)
    val NOTIF_PROGRESS_WHEN: String get() = tr(R.string.status_channel_progress_when)

    /** A channel row's value and its tone; a lowered or blocked channel warns only where it matters. */
    fun channelLevelValue(row: ChannelRow): Pair<String, ValueTone> = when (row.level) {
        ChannelRow.Level.On -> tr(R.string.settings_allowed) to ValueTone.Ok
        ChannelRow.Level.Lowered -> tr(R.string.status_channel_lowered) to (if (row.warn) ValueTone.Warn else ValueTone.Plain)
        ChannelRow.Level.Off -> tr(R.string.state_off) to (if (row.warn) ValueTone.Bad else ValueTone.Plain)
    }

    /** The fix a problem's banner starts at once, or null when it needs the explanation first. */
    fun directFix(p: Problem): Fix? = when (p) {
        Problem.Accessibility -> Fix.OpenAccessibility
        is Problem.PhoneHelper -> Fix.OpenPhoneSetup
        Problem.SystemTooOld, Problem.FocusMayLeak -> null
    }

    /** The explanation dialog of a problem without a direct fix; [action] labels the button that starts [fix]. */
    data class Explain(val title: String, val body: String, val action: String? = null, val fix: Fix? = null)

    fun explain(p: Problem, androidRelease: String): Explain = banner(p).let {
        Explain(it.title, it.detail + "\n\n" + tr(R.string.status_android_release, androidRelease))
    }

    /** A setup problem as a banner: what is wrong, what to do, and the button that fixes it. */
    data class Banner(val title: String, val detail: String, val link: String)

    fun banner(p: Problem): Banner = when (p) {
        Problem.Accessibility -> Banner(tr(R.string.status_a11y_title), tr(R.string.status_a11y_detail), tr(R.string.status_a11y_link))
        is Problem.PhoneHelper -> Banner(tr(R.string.status_helper_title), tr(R.string.status_helper_detail), tr(R.string.status_helper_link))
        Problem.SystemTooOld -> Banner(tr(R.string.status_too_old_title), tr(R.string.status_too_old_detail), tr(R.string.status_details_link))
        Problem.FocusMayLeak -> Banner(tr(R.string.status_focus_title), tr(R.string.status_focus_detail), tr(R.string.status_details_link))
    }
}
