/*
 * Keeps eleven RankRow arguments in fields and passes them unchanged on each invoke. flag1 to
 * flag4 map to isModel, deleted, dimmed and selected, in that order.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable

// 重组时用同一组参数再画一次 RankRow。
class UsageScreenLambda25(
    private val text: String,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val color: Long,
    private val fraction: Float,
    private val tokens: Long,
    private val share: Double,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val onClick: () -> Unit,
    private val tag: String
) {
    /**
     * Nothing is computed here, so any change to how a row looks belongs in RankRow itself.
     */
    @Composable
    operator fun invoke() {
        com.pelberio.mika.ui.RankRow(
            name = text,
            isModel = flag1,
            deleted = flag2,
            color = color,
            fraction = fraction,
            tokens = tokens,
            share = share,
            dimmed = flag3,
            selected = flag4,
            onClick = onClick,
            testTag = tag
        )
    }
}
