package com.pelberio.mika.ui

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

    /** A setup problem as a banner: what is wrong, what to do, and the button that fixes it. */
    data class Banner(val title: String, val detail: String, val link: String)

    fun banner(p: Problem): Banner = when (p) {
        Problem.Accessibility -> Banner(tr(R.string.status_a11y_title), tr(R.string.status_a11y_detail), tr(R.string.status_a11y_link))
        is Problem.PhoneHelper -> Banner(tr(R.string.status_helper_title), tr(R.string.status_helper_detail), tr(R.string.status_helper_link))
        Problem.SystemTooOld -> Banner(tr(R.string.status_too_old_title), tr(R.string.status_too_old_detail), tr(R.string.status_details_link))
        Problem.FocusMayLeak -> Banner(tr(R.string.status_focus_title), tr(R.string.status_focus_detail), tr(R.string.status_details_link))
    }
}
