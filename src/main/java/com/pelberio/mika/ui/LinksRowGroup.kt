/*
 * Draws two link rows that hand an address to onOpenUrl; opening it, and handling any failure to
 * open, is left to the caller.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

/** 链接分组的两行：项目源码(网页) + 使用教程(网页) */
@Composable
internal fun ColumnScope.LinksRowGroup(onOpenUrl: (String) -> Unit) {
    // Only this first row draws a divider, separating it from the guide row below.
    ListRow(
        icon = MikaIcons.code,
        title = AboutCopy.REPO,
        subtitle = AboutCopy.REPO_SUB,
        showDivider = true,
        onClick = { onOpenUrl("https://project.example/") },
        trailing = { RowChevron() },
    )
    // Passes the same address as the repository row.
    ListRow(
        icon = MikaIcons.book,
        title = AboutCopy.GUIDE,
        subtitle = AboutCopy.GUIDE_SUB,
        onClick = { onOpenUrl("https://project.example/") },
        trailing = { RowChevron() },
    )
}
