package com.pelberio.mika.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text styles; colour comes from the surrounding content colour unless a caller sets one. */
object MikaType {
    val title = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 15.sp, lineHeight = 22.sp)
    val bodyStrong = body.copy(fontWeight = FontWeight.SemiBold)
    val label = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
    val value = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val caption = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val hint = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
}

enum class MikaTypeRole {
    ListTitle;

    @Composable
    fun spec(): TextStyle = when (this) {
        ListTitle -> MikaType.label
    }
}
