package com.pelberio.mika.capsule

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import com.pelberio.mika.ui.theme.MikaTheme

private const val MOTION_MS = 200
private const val SCALE_FROM = 0.85f

/**
 * Grows and fades [content] in from [origin] while [visible], and out again when it turns false;
 * [onEntered] and [onExited] run once each motion ends. Reduced motion jumps straight to the end.
 */
@Composable
fun OverlayMotion(
    visible: Boolean,
    origin: (Size) -> TransformOrigin,
    onExited: () -> Unit,
    onEntered: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val still = MikaTheme.reduceMotion
    val shown = remember { Animatable(if (still) 1f else 0f) }
    LaunchedEffect(visible, still) {
        val target = if (visible) 1f else 0f
        if (still) shown.snapTo(target) else shown.animateTo(target, tween(MOTION_MS))
        if (visible) onEntered() else onExited()
    }
    Box(
        Modifier.graphicsLayer {
            val s = SCALE_FROM + (1f - SCALE_FROM) * shown.value
            scaleX = s
            scaleY = s
            alpha = shown.value
            transformOrigin = origin(size)
        },
    ) { content() }
}
