package com.pelberio.mika.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

/** A small ring with a turning arc; [animate] false leaves the arc still (reduce motion). */
@Composable
fun Spinner(modifier: Modifier, animate: Boolean, track: Color, arc: Color) {
    val angle = if (animate) {
        rememberInfiniteTransition("spinner").animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart), "angle").value
    } else 0f
    Canvas(modifier) {
        val stroke = Stroke(size.minDimension / 7f, cap = StrokeCap.Round)
        drawArc(track, 0f, 360f, false, style = stroke)
        drawArc(arc, angle - 90f, 90f, false, style = stroke)
    }
}
