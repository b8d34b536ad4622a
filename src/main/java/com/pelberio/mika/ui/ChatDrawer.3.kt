/*
 * Draws one drawer navigation row: a tinted icon and a one-line label, with the UpdateDot
 * composable after the label when showDot is true, all inside a 46 dp rounded row that can be
 * clicked.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Shared by every entry so the click ripple is clipped to 12 dp rounded corners.
 */
private val NavShape = RoundedCornerShape(12.dp)

/**
 * Drawer 里的一条导航项——横向一行：icon + 单行文字，可选文字后的小红点。
 * 禁用时半透明且不可点击。
 */
@Composable
private fun NavEntry(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    showDot: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = MikaTheme.colors
    // Modifier order matters: clip comes before clickable so the ripple stays inside NavShape, and
    // padding comes last so it insets the content without shrinking the touch area. A caller's
    // modifier replaces the fillMaxWidth default.
    Row(
        modifier = modifier
            .height(46.dp)
            .clip(NavShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The description is null because the label beside the icon already names the entry.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(MikaSize.icon),
            tint = colors.ink2,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // softWrap false with maxLines 1 keeps a long label on one line instead of growing the
            // fixed-height row.
            Text(
                text = label,
                color = colors.ink,
                softWrap = false,
                maxLines = 1,
                style = MikaType.body,
            )
            // The inner row places the dot 6 dp after the label, not at the row's end.
            if (showDot) UpdateDot()
        }
    }
}
