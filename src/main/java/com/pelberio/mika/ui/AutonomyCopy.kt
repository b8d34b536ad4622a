package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** Copy for the autonomous-mode row of the during-work page. */
object AutonomyCopy {
    val GROUP: String get() = tr(R.string.autonomy_group)
    val TITLE: String get() = tr(R.string.autonomy_title)
    val SUBTITLE: String get() = tr(R.string.autonomy_sub)
}
