package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.RunProgress
import com.pelberio.mika.i18n.tr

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
}
