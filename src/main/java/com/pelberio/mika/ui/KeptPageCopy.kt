package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.i18n.tr

/** Words of the kept-page row. */
object KeptPageCopy {
    /** The note left where a kept page was, by its close [reason] (a [KeptPageClose.wire]). */
    fun closedNote(reason: String?): String = when (reason) {
        KeptPageClose.Replaced.wire -> tr(R.string.kept_closed_replaced)
        KeptPageClose.Expired.wire -> tr(R.string.kept_closed_expired)
        KeptPageClose.User.wire -> tr(R.string.kept_closed_user)
        KeptPageClose.AppExit.wire -> tr(R.string.kept_closed_app_exit)
        else -> tr(R.string.kept_closed)
    }

    /** The time left, [ms], in whole minutes rounded up. */
    fun closesIn(ms: Long): String {
        val minutes = ((ms + 59_999) / 60_000).coerceAtLeast(0)
        return if (minutes < 60) tr(R.string.kept_in_minutes, minutes) else tr(R.string.kept_in_hours, minutes / 60, minutes % 60)
    }
}
