package com.pelberio.mika.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object MikaShapes {
    val pill = CircleShape
    val card = RoundedCornerShape(18.dp)
    val tile = RoundedCornerShape(10.dp)
    val button = RoundedCornerShape(12.dp)
    val userBubble = RoundedCornerShape(20.dp, 20.dp, 6.dp, 20.dp)
}

object AppShapes {
    val PillShape = MikaShapes.pill
}

object MikaSize {
    val icon = 20.dp
    val tile = 32.dp
    val topBar = 56.dp
}

object MikaSpace {
    val page = 16.dp
    val s20 = 20.dp
    val s24 = 24.dp
}

object MikaSpacing {
    val pageHorizontal = MikaSpace.page
    val sectionGap = 16.dp
    val cardPadding = 16.dp
}

object MikaRadius {
    val card = 18.dp
}

object MikaDesign {
    val SpaceMd = 12.dp
    val SpaceSm2 = 6.dp
}

object MikaMotion {
    val decelerate = CubicBezierEasing(0f, 0f, 0.2f, 1f)
    val accelerate = CubicBezierEasing(0.4f, 0f, 1f, 1f)
}
