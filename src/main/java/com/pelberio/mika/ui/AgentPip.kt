package com.pelberio.mika.ui

import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private val CollapsedWidth = 96.dp
private val ExpandedWidth = 220.dp
private val Ease = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

private const val DEFAULT_ASPECT = 2.2f

/** Height over width of the default display's real metrics. Used when no frame is present yet. */
private fun mainScreenAspect(context: Context): Float {
    val metrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
        ?.getRealMetrics(metrics)
    // If the display lookup fails, the metrics stay zero and the default aspect is used.
    return if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
        metrics.heightPixels.toFloat() / metrics.widthPixels
    } else {
        DEFAULT_ASPECT
    }
}

/** The floating overlay for an agent session: a closed strip, a tap-to-collapse scrim while
 *  expanded, and the draggable window itself. */
@Composable
fun AgentPip(
    pip: PipUi,
    /** Latest screen frame, or null before the first one arrives. */
    frame: Bitmap?,
    webContent: Boolean,
    /** Shortens the fades and skips resize easing, breathing and spring settling. */
    reduceMotion: Boolean,
    /** Px kept clear at the top and bottom of the container. */
    topInset: Float,
    bottomInset: Float,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    onAttention: () -> Unit,
    /** Close button of the expanded window. */
    onClose: () -> Unit = {},
    /** Tap on the closed strip when nothing needs the user. */
    onReopen: () -> Unit = {},
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Appearing and disappearing take 300ms, or 150ms with reduced motion.
        val presence = if (reduceMotion) tween<Float>(150) else tween(300)
        // The closed strip, shown while the window is closed and the session isn't done.
        val closedShown = pip.visible && pip.closed && pip.mode != PipMode.Done
        AnimatedVisibility(
            visible = closedShown,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter = fadeIn(presence),
            exit = fadeOut(presence),
        ) {
            val density = LocalDensity.current
            ClosedPip(
                needsYou = pip.mode == PipMode.NeedsYou,
                reduceMotion = reduceMotion,
                modifier = Modifier.padding(bottom = with(density) { bottomInset.toDp() }),
                onReopen = onReopen,
                onAttention = onAttention,
            )
        }
        // While expanded, a tap anywhere outside the window collapses it.
        AnimatedVisibility(
            visible = pip.visible && !pip.closed && pip.expanded,
            enter = fadeIn(presence),
            exit = fadeOut(presence),
        ) {
            // Declared before the window, so it lies under it, and taps on the window don't
            // collapse it.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(onCollapse) { detectTapGestures { onCollapse() } },
            )
        }
        // The window fades out more slowly than it fades in.
        val sheetShown = pip.visible && !pip.closed
        AnimatedVisibility(
            visible = sheetShown,
            enter = fadeIn(presence),
            exit = fadeOut(tween(if (reduceMotion) 150 else 500)),
        ) {
            PipWindow(
                ui = pip,
                bitmap = frame,
                webContent = webContent,
                reduceMotion = reduceMotion,
                maxWidth = constraints.maxWidth.toFloat(),
                maxHeight = constraints.maxHeight.toFloat(),
                topInset = topInset,
                bottomInset = bottomInset,
                onExpand = onExpand,
                onCollapse = onCollapse,
                onAttention = onAttention,
                onClose = onClose,
            )
        }
    }
}

/** Pill shown while the window is closed; breathes while the session needs the user. */
@Composable
private fun ClosedPip(
    needsYou: Boolean,
    reduceMotion: Boolean,
    modifier: Modifier,
    onReopen: () -> Unit,
    onAttention: () -> Unit,
) {
    val colors = MikaTheme.colors
    val shape = RoundedCornerShape(50)
    // The breath runs from full to 0.45 alpha and back every second. It tints both the border and
    // the dot.
    val breath = if (needsYou && !reduceMotion) {
        rememberInfiniteTransition(label = "closedBreathe")
            .animateFloat(
                initialValue = 1f,
                targetValue = 0.45f,
                animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
                label = "closedBreathe",
            ).value
    } else {
        1f
    }
    val label = stringResource(if (needsYou) R.string.pip_closed_needs_you else R.string.pip_reopen)
    Row(
        modifier = modifier
            .floatShadow(colors, shape)
            .background(colors.glass, shape)
            .border(
                if (needsYou) 2.dp else 0.5.dp,
                if (needsYou) colors.warnSolid.copy(alpha = breath) else colors.glassEdge,
                shape,
            )
            .clip(shape)
            .clickable(onClickLabel = label, role = Role.Button) {
                // While the session needs the user, the strip routes to onAttention instead of
                // reopening.
                if (needsYou) onAttention() else onReopen()
            }
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("pip-closed"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (needsYou) {
            Box(
                Modifier
                    .size(7.dp)
                    .alpha(breath)
                    .background(colors.warnSolid, CircleShape),
            )
        } else {
            Icon(MikaIcons.screens, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.ink2)
        }
        Text(label, color = if (needsYou) colors.warn else colors.ink2, style = MikaType.hint)
    }
}

/**
 * The draggable window that settles into a corner. Sized to the frame's aspect, or to the main
 * screen's when there is no frame yet, and clamped to the space left by the insets.
 */
@Composable
private fun PipWindow(
    ui: PipUi,
    bitmap: Bitmap?,
    webContent: Boolean,
    reduceMotion: Boolean,
    maxWidth: Float,
    maxHeight: Float,
    topInset: Float,
    bottomInset: Float,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    onAttention: () -> Unit,
    onClose: () -> Unit,
) {
    val density = LocalDensity.current
    // Expand/collapse eases the size; reduced motion snaps it.
    val resizeSpring = if (reduceMotion) snap<Dp>() else tween<Dp>(durationMillis = 350, easing = Ease)
    val context = LocalContext.current
    // Computed once and not keyed, so it keeps the first value even if the display metrics change
    // later.
    val mainAspect = remember { mainScreenAspect(context) }
    val bitmapLandscape = bitmap != null && bitmap.width > bitmap.height
    // Height over width. For example, a 1080×2400 frame gives 2400 / 1080 ≈ 2.22.
    val aspect = if (bitmap != null) bitmap.height.toFloat() / bitmap.width else mainAspect

    // The window never grows past the container minus the insets and a margin.
    val margin = with(density) { 24.dp.toPx() }
    // Kept at least 1px so a container smaller than the margin never gives a zero or negative
    // size.
    val safeWidth = with(density) { (maxWidth - margin).coerceAtLeast(1f).toDp() }
    val safeHeight = with(density) { (maxHeight - topInset - bottomInset - margin).coerceAtLeast(1f).toDp() }
    // Landscape frames get wider base widths, since their height comes out small.
    val baseWidth = if (bitmapLandscape) {
        if (ui.expanded) 320.dp else 220.dp
    } else {
        if (ui.expanded) ExpandedWidth else CollapsedWidth
    }

    // The frame sits inside an inset of 6dp (collapsed) or 8dp (expanded).
    val bitmapInset = if (ui.expanded) 8.dp else 6.dp
    // scale is the frame's inner width: the smallest of the base width, the width limit and the
    // width the height limit allows. For example, collapsed portrait at aspect 2.2 gives 96 − 6 =
    // 90dp, so the window is 96 × 204dp. If safeHeight is only 150dp, (150 − 6) / 2.2 ≈ 65.5dp,
    // and the window becomes about 71.5 × 150dp.
    val scale = minOf(
        baseWidth - bitmapInset,
        (safeWidth - bitmapInset).coerceAtLeast(1.dp),
        (safeHeight - bitmapInset).coerceAtLeast(1.dp) / aspect,
    )
    // bitmapInset is twice the per-side padding of the window (3dp or 4dp), so the frame exactly
    // fills the padded area.
    val targetWidth = scale + bitmapInset
    val targetHeight = scale * aspect + bitmapInset

    val width by animateDpAsState(targetWidth, resizeSpring, label = "pipW")
    val height by animateDpAsState(targetHeight, resizeSpring, label = "pipH")
    // Uses the animated size, so corner positions track the resize while it runs.
    val widthPx = with(density) { width.toPx() }
    val heightPx = with(density) { height.toPx() }
    val marginPx = with(density) { 12.dp.toPx() }
    // Rebuilt on every composition so the corner positions follow the animated size.
    val bounds = PipPhysics.Bounds(
        maxWidth,
        maxHeight,
        widthPx,
        heightPx,
        marginPx,
        topInset,
        bottomInset,
    )

    // The pointer handlers are keyed on Unit, so they read the latest values through these.
    val currentBounds = rememberUpdatedState(bounds)
    val currentReduceMotion = rememberUpdatedState(reduceMotion)
    val currentExpanded = rememberUpdatedState(ui.expanded)
    val currentExpand = rememberUpdatedState(onExpand)
    val needsYou = rememberUpdatedState(ui.mode == PipMode.NeedsYou)
    val currentAttend = rememberUpdatedState(onAttention)

    // Only the corner survives recreation. free and settle are plain remembers, so a restored
    // window rests at its corner.
    val corner = rememberSaveable { mutableStateOf(PipPhysics.Corner.BottomEnd) }
    val free = remember { mutableStateOf<Offset?>(null) } // null while resting at the corner
    val scope = rememberCoroutineScope()
    val settle = remember { mutableStateOf<Job?>(null) }

    // When the session is done, a window in a bottom corner moves up to the top corner on its side.
    LaunchedEffect(ui.mode) {
        // Re-runs on every mode change but acts only on Done. A window already in a top corner
        // stays where it is.
        if (ui.mode != PipMode.Done) return@LaunchedEffect
        val target = when (corner.value) {
            PipPhysics.Corner.BottomStart -> PipPhysics.Corner.TopStart
            PipPhysics.Corner.BottomEnd -> PipPhysics.Corner.TopEnd
            else -> return@LaunchedEffect
        }
        // Begins from the in-flight position when a drag or spring has moved the window. Otherwise
        // it begins from the current corner.
        val start = free.value ?: currentBounds.value.position(corner.value).let { Offset(it.first, it.second) }
        // Zero velocity: the window starts from rest.
        springTo(scope, settle, corner, currentReduceMotion, free, currentBounds, target, start, 0f, 0f)
    }

    // A running drag or spring wins over the resting corner position.
    val current = free.value
        ?: bounds.position(corner.value).let { Offset(it.first, it.second) }

    val clip = RoundedCornerShape(if (ui.expanded) 26.dp else 16.dp)
    val frameClip = RoundedCornerShape(if (ui.expanded) 22.dp else 13.dp)
    // NeedsYou breathes; reduced motion holds it still.
    val breathing = if (ui.mode == PipMode.NeedsYou && !reduceMotion) {
        rememberInfiniteTransition(label = "breathe")
            .animateFloat(
                initialValue = 1f,
                targetValue = 0.55f,
                animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
                label = "breathe",
            ).value
    } else {
        1f
    }

    Box(
        modifier = Modifier.offset { IntOffset(current.x.roundToInt(), current.y.roundToInt()) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Blurred glow behind the window, pulsing with the breath.
        if (ui.mode == PipMode.NeedsYou) {
            // Spreads 5dp past each edge. The negative offset keeps the glow centred on the
            // window.
            Box(
                Modifier
                    .offset((-5).dp, (-5).dp)
                    .size(width + 10.dp, height + 10.dp)
                    .alpha(breathing)
                    .blur(10.dp)
                    .background(MikaTheme.colors.warnSolid.copy(alpha = 0.55f), clip),
            )
        }

        val windowShape = clip
        Box(
            modifier = Modifier
                .testTag("pip-window")
                .size(width, height)
                // Done dims the window slightly.
                .alpha(if (ui.mode == PipMode.Done) 0.85f else 1f)
                .floatShadow(MikaTheme.colors, windowShape)
                .background(MikaTheme.colors.glass, windowShape)
                .border(0.5.dp, MikaTheme.colors.glassEdge, windowShape)
                // Drag past touch slop moves the window; on release it flings into the nearest corner.
                .pointerInput(Unit) {
                    // Lives for as long as this pointer handler and is reused by every gesture.
                    val tracker = VelocityTracker()
                    awaitEachGesture {
                        // Unconsumed is not required, so a drag can still begin when another
                        // handler on this node has already consumed the down.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // A null result means the pointer lifted or was cancelled before passing
                        // touch slop. That gesture is not a drag, so it is left to the tap
                        // detector.
                        val slop = awaitTouchSlopOrCancellation(down.id) { change, _ -> change.consume() }
                            ?: return@awaitEachGesture
                        // Stops a running spring so it can't overwrite free while the finger
                        // moves. The drag then starts from wherever the spring left the window,
                        // which avoids a jump.
                        settle.value?.cancel()
                        var position = free.value
                            ?: currentBounds.value.position(corner.value).let { Offset(it.first, it.second) }
                        // The tracker is shared across gestures, so samples from the previous drag
                        // are dropped first.
                        tracker.resetTracking()
                        tracker.addPosition(slop.uptimeMillis, position)
                        drag(slop.id) { change ->
                            position += change.positionChange()
                            free.value = position
                            tracker.addPosition(change.uptimeMillis, position)
                            change.consume()
                        }
                        // Velocity is in px per second, in the same container coordinates as the
                        // position.
                        val velocity = tracker.calculateVelocity()
                        // If no move arrived after slop and nothing was in flight, free is still
                        // null and release does nothing.
                        release(free, currentBounds, scope, settle, corner, currentReduceMotion, velocity.x, velocity.y)
                    }
                }
                .pointerInput(Unit) {
                    detectTapGestures(onTap = {
                        // NeedsYou: attend to the session; otherwise a tap expands a collapsed window.
                        if (needsYou.value) currentAttend.value()
                        else if (!currentExpanded.value) currentExpand.value()
                    })
                }
                .padding(if (ui.expanded) 4.dp else 3.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier.fillMaxSize().clip(frameClip)
                    .background(MikaTheme.colors.surface),
                contentAlignment = Alignment.TopStart,
            ) {
                if (bitmap != null) {
                    // Keyed on the bitmap, so each new Bitmap instance is wrapped again.
                    val image = remember(bitmap) { bitmap.asImageBitmap() }
                    Image(
                        bitmap = image,
                        contentDescription = stringResource(R.string.pip_screen),
                        modifier = Modifier.testTag("pip-frame").fillMaxSize(),
                        alignment = Alignment.Center,
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // Close and collapse buttons in the top corners of the expanded window.
            if (ui.expanded) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .size(26.dp)
                        .floatShadow(MikaTheme.colors, CircleShape)
                        .background(MikaTheme.colors.glass, CircleShape)
                        .clip(CircleShape)
                        .clickable(onClickLabel = stringResource(R.string.pip_close), onClick = onClose)
                        .testTag("pip-close"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(MikaIcons.eyeOff, contentDescription = stringResource(R.string.pip_close), modifier = Modifier.size(13.dp),
                        tint = MikaTheme.colors.ink)
                }
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(26.dp)
                        .floatShadow(MikaTheme.colors, CircleShape)
                        .background(MikaTheme.colors.glass, CircleShape)
                        .clip(CircleShape)
                        .clickable(onClickLabel = stringResource(R.string.collapse), onClick = onCollapse),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(MikaIcons.close, contentDescription = stringResource(R.string.collapse), modifier = Modifier.size(12.dp),
                        tint = MikaTheme.colors.ink)
                }
            }
        }

        // State ring: Running and NeedsYou get a 2dp colored border; Done gets none.
        val frameTone = when (ui.mode) {
            PipMode.Running -> MikaTheme.colors.ok to 2.dp
            PipMode.NeedsYou -> MikaTheme.colors.warnSolid.copy(alpha = breathing) to 2.dp
            PipMode.Done -> null
        }
        if (frameTone != null) {
            // Drawn after the window so it sits on top of it. It uses the full window size,
            // outlining it outside the inner padding.
            Box(Modifier.size(width, height).border(frameTone.second, frameTone.first, clip))
        }
    }
}

/**
 * Moves the window to [target]: records the target corner immediately, then springs from [start]
 * towards it, clearing `free` once at rest. Any previous settle is cancelled; with motion off the
 * window jumps straight to the corner.
 */
private fun springTo(
    scope: CoroutineScope,
    settle: MutableState<Job?>,
    corner: MutableState<PipPhysics.Corner>,
    motionOff: State<Boolean>,
    free: MutableState<Offset?>,
    bounds: State<PipPhysics.Bounds>,
    target: PipPhysics.Corner,
    start: Offset,
    vx: Float,
    vy: Float,
) {
    // Only one settle loop may write free at a time.
    settle.value?.cancel()
    // The corner is recorded before any motion. A spring cancelled part-way still leaves the saved
    // corner at the target, and the Done effect reads it from there.
    corner.value = target
    if (motionOff.value) {
        // With motion off, clearing free places the window straight at the new corner's position.
        free.value = null
    } else {
        settle.value = scope.launch {
            val spring = PipPhysics.Spring()
            var sx = PipPhysics.Motion(start.x, vx)
            var sy = PipPhysics.Motion(start.y, vy)
            // Takes a baseline frame before the loop, so the first step's dt spans one real frame
            // rather than time since launch.
            var last = withFrameNanos { it }
            while (true) {
                val now = withFrameNanos { it }
                // Converts frame nanos to seconds. For example, 16,666,667 ns between frames gives
                // dt ≈ 0.0167 s.
                val dt = (now - last) / 1_000_000_000f
                last = now
                // The target is re-read every frame, so the spring follows corner positions that
                // move while the size animates or the insets change.
                val (tx, ty) = bounds.value.position(target)
                sx = spring.step(sx, tx, dt)
                sy = spring.step(sy, ty, dt)
                free.value = Offset(sx.position, sy.position)
                // Stops only when both axes have settled. Clearing free then hands the position
                // back to the resting corner.
                if (spring.settled(sx, tx) && spring.settled(sy, ty)) {
                    free.value = null
                    break
                }
            }
        }
    }
}

/**
 * On finger lift, picks the corner that the current position and fling velocity point at and
 * springs there. Does nothing when the window isn't being moved freely.
 */
private fun release(
    free: MutableState<Offset?>,
    bounds: State<PipPhysics.Bounds>,
    scope: CoroutineScope,
    settle: MutableState<Job?>,
    corner: MutableState<PipPhysics.Corner>,
    motionOff: State<Boolean>,
    vx: Float,
    vy: Float,
) {
    // Null means the window is resting at its corner, so there is nothing to fling.
    val current = free.value ?: return
    val target = PipPhysics.snapCorner(current.x, current.y, vx, vy, bounds.value)
    springTo(scope, settle, corner, motionOff, free, bounds, target, current, vx, vy)
}
