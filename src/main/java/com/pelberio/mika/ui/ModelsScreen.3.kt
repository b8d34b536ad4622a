package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlin.text.take

// ----------------------------------------------------------------------------
// Row primitives
// ----------------------------------------------------------------------------

@Composable
fun ProviderRow(
    p: Provider,
    line: String,
    isFirst: Boolean,
    warning: String? = null,
    onClick: () -> Unit,
) {
    val colors = MikaTheme.colors

    Column {
        // The divider goes only between rows, so callers pass isFirst = true for just the top row
        // of a group.
        if (!isFirst) Hairline()

        // clickable comes before padding, so the 16dp sides and 11dp top and bottom are tappable
        // too. The tag "provider-<name>" lets tests find the row for each provider.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag("provider-${p.name}")
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .padding(horizontal = 0.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Leading letter tile: neutralSoft bg, ink, bold 13sp.
            Box(
                modifier = Modifier
                    .size(MikaSize.tile)
                    .background(colors.neutralSoft, MikaShapes.tile),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) on an empty name gives an empty string, which leaves the tile blank
                // instead of throwing.
                Text(
                    text = p.name.take(1).uppercase(),
                    color = colors.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // weight(1f) gives the text column all leftover width, which keeps the chevron at the
            // trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = ModelsCopy.providerName(p),
                    color = colors.ink,
                    maxLines = 1,
                    style = MikaType.body,
                )
                Text(
                    text = line,
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.ink3,
                    style = MikaType.caption,
                )
                // Any non-null warning adds a line, even an empty string, which still adds its 2dp
                // top padding.
                if (warning != null) {
                    Text(
                        text = warning,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .testTag("provider-warning-${p.name}"),
                        color = colors.warn,
                        style = MikaType.caption,
                    )
                }
            }

            RowChevron()
        }
    }
}
