package com.pelberio.mika.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pelberio.mika.ui.theme.MikaTheme

import kotlinx.coroutines.delay

private const val IDLE_MS = 900L
private const val THUMB_ALPHA = 0.55f
private val MIN_THUMB = 24.dp

/**
 * Paints a scrollbar over the right edge of the modified composable: a thumb showing the visible
 * slice of the list, visible only while it is scrolling or just after. It overlays the content
 * instead of reserving a track. The thumb is sized from the visible vs. total content; item sizes
 * are assumed roughly uniform, so it is approximate, like most lightweight scrollbars.
 */
@Composable
fun Modifier.lazyListScrollbar(
    state: LazyListState,
    color: Color = MikaTheme.colors.ink3,
    thickness: Dp = 3.dp,
    inset: Dp = 2.dp,
): Modifier {
    val scrolling = state.isScrollInProgress
    val total = state.layoutInfo.totalItemsCount
    // Starts shown, so the thumb appears once on first composition and then fades after IDLE_MS.
    val shown = remember { mutableStateOf(true) }
    // Re-run whenever scrolling starts/stops (and on list changes): show, and if idle fade it out
    // again after a moment.
    LaunchedEffect(scrolling, total) {
        // A new key cancels the pending delay, so an earlier fade-out cannot hide the thumb during
        // a scroll.
        if (scrolling) shown.value = true else { delay(IDLE_MS); shown.value = false }
    }
    val alpha by animateFloatAsState(
        targetValue = if (shown.value) THUMB_ALPHA else 0f,
        animationSpec = tween(if (shown.value) 120 else 400),
        label = "scrollbar",
    )
    return drawWithContent {
        drawContent()
        if (alpha <= 0f) return@drawWithContent
        val info = state.layoutInfo
        val vp = (info.viewportEndOffset - info.viewportStartOffset).toFloat()
        val visible = info.visibleItemsInfo
        if (vp <= 0f || visible.isEmpty()) return@drawWithContent
        // The average visible item size stands in for every item.
        val avg = visible.sumOf { it.size }.toFloat() / visible.size
        val totalPx = avg * info.totalItemsCount
        // The 1px slack keeps rounding from showing a bar when everything fits.
        if (totalPx <= vp + 1f) return@drawWithContent          // everything fits: no scrollbar
        val w = thickness.toPx()
        // The thumb is the viewport's share of the estimated content, at least MIN_THUMB and never
        // taller than the viewport. With 50 items of 100px and a 1000px viewport, totalPx is 5000
        // and the thumb is 200px.
        val thumb = (vp * vp / totalPx).coerceAtLeast(MIN_THUMB.toPx()).coerceAtMost(vp)
        // Scroll position over the scrollable range. At item 10 with a 30px offset, that is 1030 /
        // 4000 = 0.2575, so the thumb top sits at 0.2575 * 800 = 206px.
        val fraction = ((state.firstVisibleItemIndex * avg + state.firstVisibleItemScrollOffset) /
                (totalPx - vp)).coerceIn(0f, 1f)
        val y = fraction * (vp - thumb)
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width - w - inset.toPx(), y),
            size = Size(w, thumb),
            cornerRadius = CornerRadius(w / 2),
            alpha = alpha,
        )
    }
}
