/*
 * Supplies the user-visible text for the about screen, its update flow and diagnostics, and maps
 * update state onto the trailing value a row shows. Every property except BETA is a getter that
 * calls tr on each read, so nothing is translated ahead of time or held in the object. The mapping
 * functions checkValue, settingsValue and drawerDot only read an UpdateState or version strings
 * and return plain values, with no side effects.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.i18n.tr

/**
 * 「关于」相关的纯文案 / 状态映射,从 [AboutScreen] 抽出。零副作用。
 */
object AboutCopy {
    /**
     * A custom getter rather than a stored value: each access runs tr again, so the result is
     * whatever tr returns at that moment.
     */
    val TITLE: String get() = tr(R.string.settings_about)
    val TAGLINE: String get() = tr(R.string.about_tagline)
    fun version(versionName: String) = tr(R.string.about_version, versionName)
    fun buildLabel(build: String) = tr(R.string.about_build, build)

    val CHECK: String get() = tr(R.string.about_check)
    val CHECK_SUB: String get() = tr(R.string.about_check_sub)
    val CHECK_SUB_NEW: String get() = tr(R.string.about_check_sub_new)

    val CHANGELOG: String get() = tr(R.string.about_changelog)
    val CHANGELOG_SUB: String get() = tr(R.string.about_changelog_sub)
    val CHANGELOG_EMPTY: String get() = tr(R.string.about_changelog_empty)
    val CHANGELOG_ALL: String get() = tr(R.string.about_changelog_all)
    val CHANGELOG_ALL_SUB: String get() = tr(R.string.about_changelog_all_sub)
    val DATA_SAFETY: String get() = tr(R.string.about_data_safety)
    val DATA_SAFETY_SUB: String get() = tr(R.string.about_data_safety_sub)
    val PRIVACY_POLICY: String get() = tr(R.string.about_privacy_policy)
    val PRIVACY_POLICY_SUB: String get() = tr(R.string.about_privacy_policy_sub)
    val OSS_ACKNOWLEDGEMENTS: String get() = tr(R.string.about_oss_acknowledgements)
    val OSS_ACKNOWLEDGEMENTS_SUB: String get() = tr(R.string.about_oss_acknowledgements_sub)

    val FEEDBACK: String get() = tr(R.string.about_feedback)
    val FEEDBACK_SUB: String get() = tr(R.string.about_feedback_sub)
    val FEEDBACK_SHEET_SUB: String get() = tr(R.string.about_feedback_sheet_sub)
    val FEEDBACK_GITHUB: String get() = tr(R.string.about_feedback_github)
    val FEEDBACK_GITHUB_SUB: String get() = tr(R.string.about_feedback_github_sub)
    val DIAGNOSTICS: String get() = tr(R.string.diagnostics_copy)
    val DIAGNOSTICS_SUB: String get() = tr(R.string.diagnostics_copy_sub)
    val REPO: String get() = tr(R.string.about_repo)
    /**
     * The host name goes in as the format argument of about_repo_sub rather than being part of the
     * resource text.
     */
    val REPO_SUB: String get() = tr(R.string.about_repo_sub, "project.example")
    val GUIDE: String get() = tr(R.string.about_guide)
    val GUIDE_SUB: String get() = tr(R.string.about_guide_sub)
    val DATA_NOTE: String get() = tr(R.string.about_data_note)
    val LICENSE_LINK: String get() = tr(R.string.about_license_link)
    val AUTHOR: String get() = tr(R.string.about_author)
    val LICENSE_TITLE: String get() = tr(R.string.about_license_title)

    /** 更新检查当前状态的只读展示值。 */
    data class CheckValue(
        val text: String?,
        val dot: Boolean = false,
        val spinner: Boolean = false,
        val highlight: Boolean = false,
    )

    /**
     * Shared by checkValue and settingsValue, so both rows word an available version the same way.
     */
    fun available(version: String) = tr(R.string.about_available, version)

    fun updateTitle(version: String) = tr(R.string.about_update_title, version)

    /**
     * Builds the update subtitle from the version, channel and optional release date; for example
     * current "1.4", beta true and date "D" give about_current filled with "1.4 Beta", followed
     * directly by about_released_on filled with "D".
     */
    fun updateSub(current: String, beta: Boolean, date: String?): String {
        val channel = if (beta) " Beta" else ""
        val head = tr(R.string.about_current, current + channel)
        // A null date drops the release part entirely; the two pieces are joined with no
        // separator, so any spacing has to come from the resources.
        val when_ = date?.let { tr(R.string.about_released_on, it) } ?: ""
        return head + when_
    }
    val UP_TO_DATE: String get() = tr(R.string.about_up_to_date)
    val UP_TO_DATE_TOAST: String get() = tr(R.string.about_up_to_date_toast)
    val OFFLINE: String get() = tr(R.string.about_offline)
    val OFFLINE_TOAST: String get() = tr(R.string.about_offline_toast)
    /**
     * The only label here that is not translated: a compile-time constant that never passes
     * through tr.
     */
    const val BETA = "Beta"
    val UPDATE_DOWNLOAD: String get() = tr(R.string.about_update_download)
    val UPDATE_LATER: String get() = tr(R.string.about_update_later)
    val UPDATE_INSTALL: String get() = tr(R.string.about_update_install)
    val UPDATE_FAILED: String get() = tr(R.string.about_update_failed)
    /**
     * percent is passed to tr as an Int format argument without clamping, so the caller decides
     * its range.
     */
    fun downloading(percent: Int) = tr(R.string.about_update_downloading, percent)
    val DIAGNOSTICS_TITLE: String get() = tr(R.string.diagnostics_title)
    val DIAGNOSTICS_NOTE: String get() = tr(R.string.diagnostics_note)
    val DIAGNOSTICS_COPY: String get() = tr(R.string.diagnostics_copy_button)
    val DIAGNOSTICS_SHARE: String get() = tr(R.string.diagnostics_share)
    val DIAGNOSTICS_COPIED: String get() = tr(R.string.diagnostics_copied)
    val DIAGNOSTICS_LOADING: String get() = tr(R.string.diagnostics_loading)
    val NO_BROWSER: String get() = tr(R.string.about_no_browser)

    /** 「检查更新」行的尾部值：检查中转圈，有更新点红点并高亮，失败/最新显示对应文字。 */
    fun checkValue(s: UpdateState): CheckValue = when {
        // Branch order sets priority: a check in progress shows only the spinner, even when an
        // earlier result already holds an update.
        s.status == CheckStatus.Checking -> CheckValue(null, spinner = true)
        // A known update outranks a failed check, so a failed recheck still shows the available
        // version with the dot and highlight.
        s.update != null -> CheckValue(available(s.update.version), dot = true, highlight = true)
        // The offline text appears only when no update is known.
        s.status == CheckStatus.Failed -> CheckValue(OFFLINE)
        // With no update and no failure, a non-null latest gives the up-to-date text; otherwise
        // the row gets null text and no flags.
        s.latest != null -> CheckValue(UP_TO_DATE)
        else -> CheckValue(null)
    }

    /** 设置页「关于」行的尾部值：有更新时提示可用版本，否则显示当前版本名（空则不显示）。 */
    fun settingsValue(updateVersion: String?, versionName: String): CheckValue =
        if (updateVersion != null) CheckValue(available(updateVersion), dot = true, highlight = true)
        else CheckValue(versionName.takeIf { it.isNotEmpty() })

    /** 抽屉行右 dot：仅有可用更新时点亮。 */
    fun drawerDot(s: UpdateState) = s.hasUpdate
}
