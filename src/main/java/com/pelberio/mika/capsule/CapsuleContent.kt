package com.pelberio.mika.capsule

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.ui.ScreenCopy
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaLogo
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import kotlin.math.ceil
import kotlin.math.max

/** Padding around the capsule that leaves room for its shadow. */
val CapsuleShadowRoom = 8.dp

private val CapsuleHeight = 40.dp
private val BarHeight = 48.dp
private val LogoSize = 30.dp
private val HoldRing = 3.dp

private const val HOLD_MS = 180
private const val FADE_MS = 400
private const val MORPH_MS = 260
private const val HOLD_SCALE = 0.06f
private const val SPIN_MS = 1_200
private const val FLASH_MS = 320
private const val FLASH_ALPHA = 0.8f

private val CapsuleText = TextStyle(fontSize = 13.5.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
private val BarDetail = TextStyle(fontSize = 11.5.sp, lineHeight = 15.sp)
private val CountText = TextStyle(fontSize = 10.sp, lineHeight = 12.sp, fontWeight = FontWeight.SemiBold)

/**
 * The floating capsule: a ball or status pill docked to one side, or the
 * takeover bar while handed over.
 */
@Composable
fun CapsuleContent(
    view: CapsuleView.Shown,
    onTap: () -> Unit,
    onStop: () -> Unit,
    onHandBack: () -> Unit,
    modifier: Modifier = Modifier,
    side: DockSide = DockSide.Right,
    expandLabel: String = CapsuleCopy.EXPAND,
    onSwapSide: (() -> Unit)? = null,
    /** Alpha of the whole capsule; left at 1 it is fully shown. */
    fade: Float = 1f,
    /** Offered as the "send screen" accessibility action. */
    onSendScreen: (() -> Unit)? = null,
    /** Each new non-zero value drives the brief white wash. */
    flash: Int = 0,
    /** Holding: an accent ring plus a small scale-up. */
    holding: Boolean = false,
    /** Offered as an accessibility action labelled with [customLabel]. */
    onCustom: (() -> Unit)? = null,
    customLabel: String = "",
) {
    // Animated unless motion is reduced, where the fade applies at once.
    val f = if (MikaTheme.reduceMotion) fade else animateFloatAsState(fade, tween(FADE_MS), label = "fade").value
    // Accessibility actions for the optional callbacks; only the capsule carries them.
    val actions = Modifier.semantics(mergeDescendants = false) {
        // Only the callbacks given become actions; each reports the action as handled.
        customActions = listOfNotNull(
            onSwapSide?.let { CustomAccessibilityAction(CapsuleCopy.SWAP_SIDE) { it(); true } },
            onSendScreen?.let { CustomAccessibilityAction(ScreenCopy.SEND_SCREEN) { it(); true } },
            onCustom?.let { CustomAccessibilityAction(customLabel) { it(); true } },
        )
    }
    Box(modifier = modifier.padding(CapsuleShadowRoom)) {
        if (view.kind == CapsuleKind.HandedOver) {
            // The bar takes no fade, flash, hold or accessibility actions.
            TakeoverBar(view, onStop, onHandBack)
        } else {
            Capsule(view, side == DockSide.Right, onTap, expandLabel, actions, f, flash, holding)
        }
    }
}

@Composable
private fun Capsule(
    shown: CapsuleView.Shown,
    right: Boolean,
    onTap: () -> Unit,
    expandLabel: String,
    actions: Modifier,
    fade: Float,
    flash: Int,
    holding: Boolean,
) {
    val c = MikaTheme.colors

    // Hold progress, 0 to 1: drives the scale-up and the ring's alpha.
    val lift = if (MikaTheme.reduceMotion) {
        if (holding) 1f else 0f
    } else {
        animateFloatAsState(if (holding) 1f else 0f, tween(HOLD_MS), label = "hold").value
    }
    val pill = shown.pill
    // A pending needs count raises the warning even when the kind itself does not need the user.
    val needMe = shown.kind.needsYou || shown.needCount > 0

    // A brief white wash on each new flash value.
    val glow = remember { Animatable(0f) }
    val still = MikaTheme.reduceMotion
    val morph = rememberMorph(!still)
    LaunchedEffect(flash) {
        // Zero is the initial value and never washes; under reduced motion no flash plays. A new
        // value mid-fade cancels the old run and restarts from full.
        if (flash == 0 || still) return@LaunchedEffect
        glow.snapTo(FLASH_ALPHA)
        glow.animateTo(0f, tween(FLASH_MS))
    }

    Box(
        modifier = Modifier
            // The hold growth, uniform on both axes.
            .graphicsLayer {
                // At full hold, 1 + 0.06 scales a 40dp ball to 42.4dp. The ring drawn after this
                // layer scales with it.
                val s = 1f + lift * HOLD_SCALE
                scaleX = s
                scaleY = s
            }
            // One ring around the whole shape, fading in with the hold.
            .drawBehind {
                if (lift <= 0f) return@drawBehind
                val ring = HoldRing.toPx()
                // The rect grows by half a ring on every side and the stroke is centred on it, so
                // the ring lies just outside the shape. Corners stay fully round: a 40dp height
                // gives a 21.5dp radius with a 3dp ring.
                val radius = size.height / 2f + ring / 2f
                drawRoundRect(
                    color = c.accent.copy(alpha = lift),
                    topLeft = Offset(-ring / 2f, -ring / 2f),
                    size = Size(size.width + ring, size.height + ring),
                    cornerRadius = CornerRadius(radius, radius),
                    style = Stroke(ring),
                )
            }
            .then(if (holding) Modifier.testTag("capsule-holding") else Modifier),
    ) {
        // morphLayout is innermost, so the glass, click target and semantics all span the held
        // width, not just the content.
        Box(
            modifier = Modifier
                .testTag(if (pill) "capsule" else "capsule-ball")
                .morphGlass(morph, right, c, needMe, fade)
                .clickable(onClickLabel = expandLabel, role = Role.Button, onClick = onTap)
                // The ball has no text, so it gets a description; a pill's text speaks for itself.
                .then(if (pill) Modifier else Modifier.semantics { contentDescription = CapsuleCopy.describe(shown) })
                .then(actions)
                .morphLayout(morph, right),
        ) {
            if (pill) {
                PillRow(shown, right, needMe)
            } else {
                Box(Modifier.size(CapsuleHeight), contentAlignment = Alignment.Center) { CapsuleLogo() }
            }
            if (glow.value > 0f) {
                // Drawn inside the clipped glass, and matchParentSize keeps the wash from changing
                // its size.
                Box(Modifier.matchParentSize().background(Color.White.copy(alpha = glow.value)))
            }
        }
        // Aligned to the docked side, the overlay stays over the ball while the box is still held
        // wider.
        if (!pill) {
            // The ring and badge sit over the ball on the docked side.
            Box(
                Modifier
                    .align(if (right) Alignment.CenterEnd else Alignment.CenterStart)
                    .size(CapsuleHeight),
            ) {
                Ring(shown.kind, needMe, Modifier.matchParentSize())
                // Nudged 3dp out and up so the badge overhangs the ball's corner.
                Badge(shown, needMe, Modifier.align(Alignment.TopEnd).offset(3.dp, (-3).dp))
            }
        }
    }
}

/** Logo, leading mark and status line. The row takes its content width up to a cap. */
@Composable
private fun PillRow(shown: CapsuleView.Shown, right: Boolean, needMe: Boolean) {
    val c = MikaTheme.colors
    // Example: a 360dp screen caps the pill at 216dp.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.6f).dp
    // The widest this pill has measured since the width epoch changed; the row
    // never shrinks below it.
    var grip by remember(shown.widthEpoch) { mutableIntStateOf(0) }
    // Capped at the maximum so the two bounds never cross.
    val minWidth = with(LocalDensity.current) { grip.toDp() }.coerceAtMost(maxWidth)
    // With a minimum wider than the content, the arrangement packs the items against the docked
    // edge.
    Row(
        modifier = Modifier
            .widthIn(min = minWidth, max = maxWidth)
            .onSizeChanged { if (it.width > grip) grip = it.width }
            .height(CapsuleHeight)
            .padding(
                start = if (right) 13.dp else 5.dp,
                end = if (right) 5.dp else 13.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, if (right) Alignment.End else Alignment.Start),
    ) {
        // The logo always sits on the docked edge.
        if (!right) CapsuleLogo()
        Leading(shown.kind)
        // weight(1f, fill = false) lets the line take its natural size up to the
        // row's cap instead of spanning it; ellipsis marks the cut.
        Text(
            shown.text,
            modifier = Modifier.weight(1f, fill = false),
            color = if (needMe) c.warn else c.ink,
            style = CapsuleText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (right) CapsuleLogo()
    }
}

@Composable
private fun Leading(kind: CapsuleKind) {
    val c = MikaTheme.colors
    // Running and Held show no leading mark.
    when {
        kind.needsYou -> BreathingDot(c)
        kind == CapsuleKind.Done -> Icon(MikaIcons.check, null, Modifier.size(16.dp), c.ok)
        kind == CapsuleKind.Failed -> Icon(MikaIcons.exclaim, null, Modifier.size(16.dp), c.ink3)
        kind == CapsuleKind.Cancelled -> Icon(MikaIcons.stop, null, Modifier.size(16.dp), c.ink3)
        kind == CapsuleKind.KeptPage -> LiveDot(c)
    }
}

/** Shown for a kept page: a solid green dot in a soft ring. */
@Composable
private fun LiveDot(c: MikaColors) {
    Box(
        Modifier.size(14.dp).testTag("capsule-live-dot"),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(14.dp).background(c.okSoft, MikaShapes.pill))
        Box(Modifier.size(8.dp).background(c.ok, MikaShapes.pill))
    }
}

@Composable
private fun BreathingDot(c: MikaColors) {
    // Resting at 0 under reduced motion, the halo is not drawn.
    val a = breathe(0f)
    Box(Modifier.size(14.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(14.dp).graphicsLayer { alpha = a }.background(c.warnSoft, MikaShapes.pill))
        Box(Modifier.size(8.dp).background(c.warnSolid, MikaShapes.pill))
    }
}

/** Swings from 0 to 1 and back, or returns the resting value when motion is reduced. */
@Composable
private fun breathe(rest: Float): Float {
    if (MikaTheme.reduceMotion) return rest
    return rememberInfiniteTransition(label = "breathe").animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "breathe",
    ).value
}

/** The ring around the ball: a spinning arc while running, a steady ring when
 * held, a breathing one when the user is needed. Other kinds draw none. */
@Composable
private fun Ring(kind: CapsuleKind, needMe: Boolean, modifier: Modifier) {
    val c = MikaTheme.colors
    val color = when {
        needMe -> c.warnSolid
        kind == CapsuleKind.Running -> c.accent
        kind == CapsuleKind.Held -> c.ink3
        else -> return
    }
    val spinning = kind == CapsuleKind.Running && !needMe && !MikaTheme.reduceMotion
    val sweep = if (spinning) {
        rememberInfiniteTransition(label = "spin").animateFloat(
            0f,
            360f,
            infiniteRepeatable(tween(SPIN_MS, easing = LinearEasing)),
            label = "spin",
        ).value
    } else {
        0f
    }
    // Breathes while the user is needed; steady otherwise.
    val alpha = if (needMe) breathe(1f) * 0.55f + 0.45f else 1f
    Canvas(modifier.testTag("capsule-ring")) {
        val stroke = 2.dp.toPx()
        // Inset by half the stroke so the 2dp line stays inside the canvas.
        val origin = Offset(stroke / 2f, stroke / 2f)
        val box = Size(size.width - stroke, size.height - stroke)
        if (spinning) {
            drawArc(c.accentSoft, 0f, 360f, false, origin, box, style = Stroke(stroke))
            // drawArc measures from three o'clock, so the -90 offset starts the 100-degree arc at
            // the top. It turns once every 1200ms.
            drawArc(color, sweep - 90f, 100f, false, origin, box, style = Stroke(stroke, cap = StrokeCap.Round))
        } else {
            drawArc(color.copy(alpha = alpha), 0f, 360f, false, origin, box, style = Stroke(stroke))
        }
    }
}

/** Corner mark: the count when it is two or more, else a result icon. */
@Composable
private fun Badge(shown: CapsuleView.Shown, needMe: Boolean, modifier: Modifier) {
    val c = MikaTheme.colors
    // Counts of 0 or 1 fall through to the result icon.
    if (shown.count >= 2) {
        // The need colour wins over Held.
        val fill = when {
            needMe -> c.warnSolid
            shown.kind == CapsuleKind.Held -> c.ink3
            else -> c.accent
        }
        // The surface fill around the 1.5dp padding forms a rim that separates the badge from the
        // ball. The 15dp minimum keeps one digit round; more digits widen it into a pill.
        Box(
            modifier
                .testTag("capsule-count")
                .background(c.surface, MikaShapes.pill)
                .padding(1.5.dp)
                .sizeIn(minWidth = 15.dp, minHeight = 15.dp)
                .background(fill, MikaShapes.pill)
                .padding(horizontal = 3.dp),
            contentAlignment = Alignment.Center,
        ) { Text(shown.count.toString(), color = c.onAccent, style = CountText, maxLines = 1) }
        return
    }
    val (icon, fill) = when (shown.kind) {
        CapsuleKind.Done -> MikaIcons.check to c.ok
        CapsuleKind.Failed -> MikaIcons.exclaim to c.ink3
        CapsuleKind.Cancelled -> MikaIcons.stop to c.ink3
        else -> return
    }
    Box(
        modifier
            .testTag("capsule-badge")
            .size(16.dp)
            .background(c.surface, MikaShapes.pill)
            .padding(1.5.dp)
            .background(fill, MikaShapes.pill),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(9.dp), c.surface) }
}

/**
 * Width state for the ball/pill morph: the animated width of the glass, the
 * measured target width, and the width held while the glass narrows.
 */
private class Morph(
    val width: Animatable<Float, AnimationVector1D> = Animatable(0f),
) {
    // State, so a new measured target restarts the morph effect and a new hold lays the box out again.
    var target by mutableIntStateOf(0)
    var hold by mutableIntStateOf(0)
}

@Composable
private fun rememberMorph(animate: Boolean): Morph {
    val m = remember { Morph() }
    // One effect sets both width and hold, so hold only drops to the target
    // after the width has reached it.
    LaunchedEffect(m.target, animate) {
        // Before the first measure the target is still 0, so there is nothing to size to.
        val target = m.target
        if (target == 0) return@LaunchedEffect
        // The first real width, or any width under reduced motion, is applied at once rather than
        // grown from zero.
        if (!animate || m.width.value == 0f) {
            m.width.snapTo(target.toFloat())
        } else {
            // The layout is held at the wider of the two widths, rounded up, so the glass never
            // overflows its box mid-animation. Narrowing 300px to 105px holds 300 until the width
            // arrives; widening 105 to 300 holds 300 at once.
            m.hold = max(ceil(m.width.value).toInt(), target)
            m.width.animateTo(target.toFloat(), tween(MORPH_MS))
        }
        // Skipped if a new target cancels the animation; the restarted effect recomputes hold from
        // the current width.
        m.hold = target
    }
    return m
}

private fun Modifier.morphLayout(m: Morph, end: Boolean): Modifier = layout { measurable, constraints ->
    // Always measure the pill's own width; only the laid-out width is forced, so
    // a narrowing glass fits inside it instead of shrinking its children.
    val p = measurable.measure(constraints.copy(minWidth = 0))
    // Written only on change, since each change restarts the morph effect.
    if (p.width != m.target) m.target = p.width
    // Example: hold 300, measured 105 gives a 300px box.
    val w = max(m.hold, p.width)
    // Docked right, the content sits against the end: 300 - 105 places it at x = 195.
    layout(w, p.height) { p.place(if (end) w - p.width else 0, 0) }
}

private fun Modifier.morphGlass(m: Morph, end: Boolean, c: MikaColors, need: Boolean, fade: Float): Modifier =
    graphicsLayer {
        // Fades the whole capsule, shadow included.
        alpha = fade
        // A light elevation shadow.
        shadowElevation = 8.dp.toPx()
        ambientShadowColor = c.floatShadow.copy(alpha = 0.25f)
        spotShadowColor = c.floatShadow.copy(alpha = 0.3f)
        // The shadow and clip follow the morphing shape.
        shape = EdgePill(m.width.value, end)
        clip = true
    }.drawWithContent {
        val fill = EdgePill(m.width.value, end)
        val outline = fill.createOutline(size, layoutDirection, this)
        // Order matters: fill, then the warn tint, then content, then the rim, so the rim is drawn
        // over the content.
        drawOutline(outline, c.surface.copy(alpha = 0.95f))
        if (need) drawOutline(outline, c.warnSoft)
        drawContent()
        val px = if (need) 1.dp.toPx() else 0.5.dp.toPx()
        // Hairline rim, inset so the stroke stays inside the clip.
        drawOutline(
            EdgePill(m.width.value, end, px / 2f).createOutline(size, layoutDirection, this),
            if (need) c.warnSolid.copy(alpha = 0.5f) else c.glassEdge,
            style = Stroke(px),
        )
    }

/**
 * The bar shown while handed over: logo, text with optional detail, Stop, and
 * the hand-back button.
 */
@Composable
private fun TakeoverBar(shown: CapsuleView.Shown, onStop: () -> Unit, onHandBack: () -> Unit) {
    val c = MikaTheme.colors
    // Example: a 360dp screen gives 328dp; below 232dp the 200dp floor applies.
    val maxWidth = maxOf(LocalConfiguration.current.screenWidthDp - 32, 200).dp
    Row(
        Modifier
            .testTag("capsule-bar")
            .glass(c, MikaShapes.pill, need = false)
            .widthIn(max = maxWidth)
            .height(BarHeight)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CapsuleLogo()
        // Merged so the text and detail are read as one item.
        Column(Modifier.weight(1f, fill = false).semantics(mergeDescendants = true) {}) {
            Text(shown.text, color = c.ink, style = CapsuleText, maxLines = 1, overflow = TextOverflow.Ellipsis)
            shown.detail?.let {
                Text(it, color = c.ink3, style = BarDetail, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Stop stays reachable during a takeover.
        Box(
            Modifier.clip(MikaShapes.pill).clickable(role = Role.Button, onClick = onStop).heightIn(min = 36.dp)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) { Text(CapsuleCopy.STOP, color = c.ink2, style = CapsuleText.copy(fontWeight = FontWeight.Normal), maxLines = 1) }
        MikaButton(stringResource(R.string.action_hand_back), onHandBack, size = ButtonSize.Small)
    }
}

@Composable
private fun CapsuleLogo() {
    MikaLogo(LogoSize, letterPlate = LogoSize / 2)
}

/**
 * Capsule glass: a soft shadow, a near-opaque surface fill, a warn tint when
 * needed, and a hairline border.
 */
fun Modifier.glass(c: MikaColors, shape: Shape, need: Boolean): Modifier =
    this
        .shadow(
            elevation = 8.dp,
            shape = shape,
            clip = false,
            ambientColor = c.floatShadow.copy(alpha = 0.25f),
            spotColor = c.floatShadow.copy(alpha = 0.3f),
        )
        .clip(shape)
        .background(c.surface.copy(alpha = 0.95f))
        .then(if (need) Modifier.background(c.warnSoft) else Modifier)
        .border(if (need) 1.dp else 0.5.dp, if (need) c.warnSolid.copy(alpha = 0.5f) else c.glassEdge, shape)
