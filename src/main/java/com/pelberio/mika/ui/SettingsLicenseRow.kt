/*
 * Renders the license row with the key icon, the license title, first set and a chevron. Its
 * subtitle comes from LicenseCopy.rowSub on licenseStatus.value, which is read during composition,
 * so the row recomposes when that State changes.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.license.LicenseStatus
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
fun SettingsLicenseRow(onOpenLicense: () -> Unit, licenseStatus: State<LicenseStatus>) {
    ListRow(
        icon = MikaIcons.key,
        title = stringResource(R.string.license_title),
        subtitle = LicenseCopy.rowSub(licenseStatus.value),
        first = true, onClick = onOpenLicense, trailing = { RowChevron() })
}
