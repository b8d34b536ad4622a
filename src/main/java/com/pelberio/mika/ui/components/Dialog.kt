/*
 * Wraps the Material3 AlertDialog in the app theme. MikaDialog sets the surface color and corner
 * shape, and provides content color and text style to the title and body, so a caller's plain Text
 * takes on the theme without its own styling. The button row puts the dismiss action first and the
 * confirm action after it. Each action sits in a tinted rounded DialogAction box of equal weight.
 * MikaNoticeDialog builds on MikaDialog to show one markdown message, and its confirm button calls
 * the same callback as a dismiss request.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelberio.mika.R
import com.pelberio.mika.ui.MarkdownText
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * 统一插图弹窗壳。
 * 标题/正文可传入任意 composable，颜色和字号由插图 token 收口。
 */
@Composable
fun MikaDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    confirmButton: @Composable () -> Unit = {},
    dismissButton: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties()
) {
    // Theme colors are read once here and captured by all the slot lambdas below.
    val colors = MikaTheme.colors
    // Both actions go into the confirmButton slot inside one full-width Row, so the theme controls
    // their layout and widths.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With both actions present, each gets half the width left after the 10dp gap. For
                // example, a 300dp row gives two 145dp boxes. Without a dismiss action, the
                // confirm box takes the whole row.
                if (dismissButton != null) {
                    DialogAction(
                        modifier = Modifier.weight(1f),
                        containerColor = colors.fill
                    ) { dismissButton() }
                }
                // The confirm action is always drawn, and it comes last. With the default empty
                // lambda it still shows as an empty tinted box at least 44dp tall.
                DialogAction(
                    modifier = Modifier.weight(1f),
                    containerColor = colors.accentSoft
                ) { confirmButton() }
            }
        },
        title = title?.let { content ->
            {
                // This wrapper exists only when a title is passed, so a null title reaches
                // AlertDialog as null. Text without its own style reads these locals, giving 20sp
                // type on a 26sp line in ink.
                CompositionLocalProvider(
                    LocalContentColor provides colors.ink,
                    LocalTextStyle provides MikaType.title.copy(
                        fontSize = 20.sp,
                        lineHeight = 26.sp
                    )
                ) { content() }
            }
        },
        text = text?.let { content ->
            {
                // The body uses the same scheme with the softer ink2 color and 14.5sp type on a
                // 23sp line.
                CompositionLocalProvider(
                    LocalContentColor provides colors.ink2,
                    LocalTextStyle provides MikaType.body.copy(
                        fontSize = 14.5.sp,
                        lineHeight = 23.sp
                    )
                ) { content() }
            }
        },
        shape = RoundedCornerShape(26.dp),
        containerColor = colors.surface,
        titleContentColor = colors.ink,
        textContentColor = colors.ink2,
        tonalElevation = 0.dp,
        properties = properties
    )
}

/**
 * The shape fills the background and then clips the content, so anything inside stays within the
 * 14dp rounded corners.
 */
@Composable
private fun DialogAction(
    modifier: Modifier,
    containerColor: Color,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .background(containerColor, shape)
            .clip(shape),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * 系统提示框：正文按 markdown 渲染。
 * 插图风统一处在这里，调用方只需提供文案和按钮语义。
 */
@Composable
fun MikaNoticeDialog(
    message: String,
    onDismiss: () -> Unit,
    title: String? = null,
    confirmText: String = stringResource(R.string.ok_got_it)
) {
    // The title becomes a Text only when non-null. The confirm label defaults to a string resource
    // resolved at composition.
    MikaDialog(
        onDismissRequest = onDismiss,
        title = title?.let { text -> { Text(text) } },
        text = {
            MarkdownText(
                text = message,
                style = MikaType.body.copy(color = MikaTheme.colors.ink2)
            )
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(confirmText) } }
    )
}
