package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

import com.pelberio.mika.license.LicenseStatus
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * Takes the State itself rather than its value, so the read happens inside this content.
 */
class SettingsLicenseRow(private val onOpenLicense: () -> Unit, private val licenseStatus: State<LicenseStatus>) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        p0: ColumnScope,
        p1: Composer,
        p2: Int,
    ){
        // Reading licenseStatus.value during composition means the subtitle is recomposed whenever
        // the license status changes.
        ListRow(
                icon = MikaIcons.key,
                title = androidx.compose.ui.res.stringResource(
                    com.pelberio.mika.R.string.license_title
                ),
                subtitle = LicenseCopy.rowSub(licenseStatus.value),
                hairline = true, onClick = onOpenLicense, trailing = { RowChevron() })
    }
}
