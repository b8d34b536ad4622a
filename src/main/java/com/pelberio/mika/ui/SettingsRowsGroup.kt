/*
 * Lays out the main settings section as six rows in a fixed order: model, phone operations,
 * during-work, capsule, language and notifications. Each row opens its own constructor callback
 * and ends with a chevron. Most rows also show a current value taken from stored state: the model
 * name, the system status pill, the capsule mode label, the language label or a notification
 * summary. These trailing blocks repeat what SettingsModelRow, SettingsPhoneOpsRow,
 * SettingsCapsuleRow, SettingsLanguageRow and SettingsNotificationRow draw, so a change to one
 * display should be made in both places.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.settings.notificationOverview
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * All state is fixed at construction as vals, so a new status, model, capsule mode or language
 * needs a new instance before the rows show it.
 */
class SettingsRowsGroup(private val onOpenModels: () -> Unit, private val onOpenPhoneOps: () -> Unit, private val onOpenDuringWork: () -> Unit, private val onOpenCapsule: () -> Unit, private val onOpenLanguage: () -> Unit, private val status: SystemStatus, private val onOpenNotifications: () -> Unit, private val mainModel: String?, private val capsuleMode: CapsuleMode, private val language: AppLanguage) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        p0: ColumnScope,
        p1: Composer,
        p2: Int,
    ){
        // Only this first row passes hairline = true; the others leave it at ListRow's default. A
        // null mainModel shows the settings_not_set string in place of a name.
        ListRow(
                            icon = MikaIcons.spark,
                            title = androidx.compose.ui.res.stringResource(
                                com.pelberio.mika.R.string.settings_model
                            ),
                            subtitle = androidx.compose.ui.res.stringResource(
                                com.pelberio.mika.R.string.settings_model_sub
                            ),
                            hairline = true,
                            onClick = onOpenModels,
                            trailing = {
                                RowValue(
                                    mainModel ?: androidx.compose.ui.res.stringResource(
                                        com.pelberio.mika.R.string.settings_not_set
                                    )
                                )
                                RowChevron()
                            })
                        // This row has no subtitle. Its trailing pill reflects the stored
                        // SystemStatus, which also feeds the notification summary below.
                        ListRow(
                            icon = MikaIcons.phone,
                            title = androidx.compose.ui.res.stringResource(
                                com.pelberio.mika.R.string.settings_phone_ops
                            ),
                            onClick = onOpenPhoneOps,
                            trailing = {
                                PhoneOpsPill(status)
                                RowChevron()
                            })
                        // The trailing value is the fixed settings_fold string and is not read
                        // from any constructor state, so it shows the same text whatever the
                        // stored state.
                        ListRow(
                            icon = MikaIcons.moon,
                            title = androidx.compose.ui.res.stringResource(
                                com.pelberio.mika.R.string.settings_during_work
                            ),
                            subtitle = androidx.compose.ui.res.stringResource(
                                com.pelberio.mika.R.string.settings_during_work_sub
                            ),
                            onClick = onOpenDuringWork,
                            trailing = {
                                RowValue(androidx.compose.ui.res.stringResource(
                                    com.pelberio.mika.R.string.settings_fold
                                ))
                                RowChevron()
                            })
                        // The title and subtitle come straight from CapsuleSettingsCopy constants
                        // rather than string resources, unlike most rows here.
                        ListRow(
                            icon = MikaIcons.message,
                            title = CapsuleSettingsCopy.TITLE,
                            subtitle = CapsuleSettingsCopy.SUBTITLE,
                            onClick = onOpenCapsule,
                            trailing = {
                                RowValue(CapsuleSettingsCopy.label(capsuleMode))
                                RowChevron()
                            })
                        ListRow(
                            icon = MikaIcons.globe,
                            title = androidx.compose.ui.res.stringResource(
                                com.pelberio.mika.R.string.settings_language_appearance
                            ),
                            onClick = onOpenLanguage,
                            trailing = {
                                RowValue(languageLabel(language))
                                RowChevron()
                            })
                        // The summary is computed once per invocation, before the row is built.
                        // notificationOverview(status).summary goes to
                        // StatusCopy.notificationSummary, whose result is split into display text
                        // and tone for the trailing lambda to capture.
                        val (notifText, notifTone) = StatusCopy.notificationSummary(notificationOverview(status).summary)
                        // The title is the StatusCopy.NOTIFICATIONS constant, while the subtitle
                        // comes from the settings_notif_sub resource.
                        ListRow(
                            icon = MikaIcons.bell,
                            title = StatusCopy.NOTIFICATIONS,
                            subtitle = androidx.compose.ui.res.stringResource(
                                com.pelberio.mika.R.string.settings_notif_sub
                            ),
                            onClick = onOpenNotifications,
                            trailing = {
                                RowValue(notifText, notifTone)
                                RowChevron()
                            })
    }
}
