/*
 * Provides the capsule settings screen text by resolving string resources through tr, with one
 * label and one detail string for each capsule mode.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.tr

/**
 * Copy for the capsule settings screen.
 */
object CapsuleSettingsCopy {
    /**
     * These getters call tr on every read instead of storing the result once.
     */
    val TITLE: String
        get() = tr(R.string.capsule_settings_title)
    val SUBTITLE: String
        get() = tr(R.string.capsule_settings_sub)
    val FOOTNOTE: String
        get() = tr(R.string.capsule_settings_foot)

    /** Label for each mode. */
    fun label(mode: CapsuleMode): String = when (mode) {
        // This when has no else branch, so adding a CapsuleMode forces a new branch here and in
        // detail.
        CapsuleMode.Off -> tr(R.string.capsule_mode_off)
        CapsuleMode.DuringTasks -> tr(R.string.capsule_mode_tasks)
        CapsuleMode.Always -> tr(R.string.capsule_mode_always)
    }

    /** Longer explanation for each mode. */
    fun detail(mode: CapsuleMode): String = when (mode) {
        CapsuleMode.Off -> tr(R.string.capsule_mode_off_detail)
        CapsuleMode.DuringTasks -> tr(R.string.capsule_mode_tasks_detail)
        CapsuleMode.Always -> tr(R.string.capsule_mode_always_detail)
    }
    val BACKGROUND: String
        get() = tr(R.string.capsule_settings_background)
}
