package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** Copy for the vision grounding switch on the developer page. */
object GroundingCopy {
    val GROUP: String get() = tr(R.string.grounding_group)
    val TITLE: String get() = tr(R.string.grounding_title)

    fun subtitle(model: String): String = tr(R.string.grounding_subtitle, model)
}
