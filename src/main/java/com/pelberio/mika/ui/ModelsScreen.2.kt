package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** 一个角色的可点击行：图标方块、标签、当前选定值和可选的副标题。 */
@Composable
fun RoleCard(
    icon: ImageVector, label: String, line: ModelsCopy.RoleLine, isLast: Boolean = false,
    tag: String, onClick: () -> Unit,
) {
    Column {
        // The divider is drawn above the row rather than below, so a card with isLast set gets no
        // divider line at all.
        if (!isLast) Hairline(0.dp)
        // Clickable comes before padding, so the tap target and ripple cover the padded area too,
        // and the test tag finds that same full row.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).testTag(tag)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so screen readers read only the label and
            // value.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.size(40.dp)
                    .background(MikaTheme.colors.neutralSoft, RoleTileShape),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(21.dp), MikaTheme.colors.ink) }
            // The weight gives the text column all the width left between the tile and the
            // chevron. This keeps the chevron at the right edge and lets long values end in an
            // ellipsis.
            Column(Modifier.weight(1f)) {
                // 标签：这个角色的名称
                Text(label, color = MikaTheme.colors.ink3, fontSize = 12.5.sp, lineHeight = 17.sp)
                // 当前选定的值；是模型时用等宽字体
                Text(
                    line.title,
                    color = if (line.unset) MikaTheme.colors.ink3 else MikaTheme.colors.ink,
                    fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = if (line.isModel) FontFamily.Monospace else null,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 1.dp),
                )
                // An empty subtitle adds no line, so the row is shorter.
                if (line.subtitle.isNotEmpty()) Text(
                    line.subtitle, style = MikaType.caption,
                    color = if (line.subtitleOk) MikaTheme.colors.ok else MikaTheme.colors.ink2,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 1.dp),
                )
            }
            RowChevron()
        }
    }
}

/**
 * One shape object is shared by every tile.
 */
private val RoleTileShape = RoundedCornerShape(12.dp)
