/*
 * Shows the bundled Apache 2.0 license text, then a counted list of third-party components and a
 * footer. The text and the runtime package list are both read from app assets once per
 * composition. The runtime packages, parsed by Licenses.runtimePackages, are appended to the
 * static Licenses.ENTRIES.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaCard
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Path relative to the assets root; if nothing readable is found there, the license card is simply
 * left out.
 */
private const val LICENSE_ASSET = "licenses/Apache-2.0.txt"

@Composable
fun LicensesScreen(onBack: () -> Unit) {
    // System back and the SubPage back button both call the same onBack.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // The license text is read from assets once and remembered, so recomposition
    // doesn't repeat the I/O. A missing or unreadable asset yields an empty string.
    val licenseText = remember {
        runCatching {
            context.assets.open(LICENSE_ASSET).use { it.readBytes().decodeToString() }
        }.getOrDefault("")
    }
    // Runtime package entries also come from assets; failures yield an empty list.
    val runtimeEntries = remember {
        runCatching {
            context.assets.open("runtime/packages.json").use {
                Licenses.runtimePackages(it.readBytes().decodeToString())
            }
        }.getOrDefault(emptyList())
    }
    // The app's own entry is dropped by exact name match, and runtime entries follow the static
    // ones; e.g. 5 static entries including "Mika" plus 3 runtime packages give 7 rows.
    val thirdParty = Licenses.ENTRIES.filter { it.name != "Mika" } + runtimeEntries

    SubPage(title = AboutCopy.LICENSE_TITLE, onBack = onBack) {
        // An empty string, from a failed read or an empty file, hides the whole card rather than
        // showing a blank box.
        if (licenseText.isNotEmpty()) {
            MikaCard(modifier = Modifier.padding(bottom = 12.dp).testTag("license-text")) {
                Text(
                    licenseText.trimEnd(),
                    modifier = Modifier.padding(16.dp),
                    color = MikaTheme.colors.ink2,
                    style = MikaType.hint.copy(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.5.sp,
                        lineHeight = 19.sp,
                    ),
                )
            }
        }

        // The heading's count is the combined size, so it always matches the number of rows below.
        GroupLabel(stringResource(R.string.licenses_third_party, thirdParty.size))
        GroupCard {
            thirdParty.forEachIndexed { index, entry ->
                Column {
                    ListRow(
                        null,
                        entry.name,
                        entry.license,
                        index == 0,
                    )
                    // Each entry's note is drawn under its row, inside the same column.
                    Text(
                        entry.note,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                        color = MikaTheme.colors.ink2,
                        style = MikaType.hint,
                    )
                }
            }
        }

        FooterNote(stringResource(R.string.licenses_footer))
    }
}
