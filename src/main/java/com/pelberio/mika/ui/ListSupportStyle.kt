package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** The small trailing text of a list row. */
val ListSupportStyle: TextStyle get() = MikaType.caption

/** The chevron at the end of a row that opens a page. */
@Composable
fun ListChevron() = RowChevron()

/** A connection dot: green when [active], grey otherwise. */
@Composable
fun StatusDot(active: Boolean) {
    Box(Modifier.size(8.dp).background(if (active) MikaTheme.colors.ok else MikaTheme.colors.ink3, CircleShape))
}
