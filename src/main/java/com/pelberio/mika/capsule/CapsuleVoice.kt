/*
 * Draws the hold-to-talk overlay that sits over the capsule: a black dim, a row of cancel and edit
 * drop targets, and a panel showing what has been heard. CapsuleVoicePanel collects the HoldToTalk
 * state and places both children with a custom Layout, stacking them above the capsule or, when
 * they do not fit there, below it. Targets reports each target's window bounds, and these are
 * shifted to screen coordinates and written to talk.cancelAt and talk.editAt. Panel maps talk.aim
 * to a drop that drives its border, dot colour, text style, wave and hint. The measure pass writes
 * the `below` flag, and the next composition passes it to Panel's hint.
 */
package com.pelberio.mika.capsule

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.ui.ChatCopy
import com.pelberio.mika.ui.Spinner
import com.pelberio.mika.ui.VoiceWave
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.voice.HoldToTalk

/**
 * The in-capsule voice screen: a dimmed full-size layer holding the voice
 * panel and the cancel/edit targets, stacked above or below the capsule.
 *
 * [anchorTop] and [anchorBottom] are the capsule's edges; [insetTop] and
 * [insetBottom] keep the stack clear of the system bars.
 */
@Composable
internal fun CapsuleVoicePanel(
    talk: CapsuleTalk,
    anchorTop: Int,
    anchorBottom: Int,
    insetTop: Int,
    insetBottom: Int,
) {
    // Returning here skips every remember below, so each activation starts with `shown` false and
    // the dim fades in again.
    if (!talk.active) return

    // Collecting as state makes the panel recompose on every HoldToTalk update, such as the
    // elapsed time, level and transcript.
    val state by talk.hold.state.collectAsState()
    val view = LocalView.current

    // `shown` starts false and flips after the first composition, so the dim animates from 0f up
    // to DIM instead of starting at full strength.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val dim by animateFloatAsState(
        targetValue = if (shown) DIM else 0f,
        animationSpec = if (MikaTheme.reduceMotion) snap() else tween(200),
        label = "voice-dim",
    )

    // Whether the stack sits below the capsule. Set by the measure pass and
    // read by the panel's hint line.
    var below by remember { mutableStateOf(false) }

    // The content order fixes the measurables indices: the targets are index 0 and the panel is
    // index 1.
    Layout(
        content = {
            Targets(
                talk,
                dragging = talk.byTouch && !talk.released,
                onBounds = { cancel, edit ->
                    talk.cancelAt = cancel.onScreen(view)
                    talk.editAt = edit.onScreen(view)
                },
            )
            Panel(talk, state, below)
        },
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = dim))
            .testTag("capsule-voice"),
    ) { measurables, c ->
        val inOwn = c.copy(minWidth = 0, minHeight = 0)
        // The minimum constraints are dropped so each child wraps its content. The panel still
        // widens to the maximum width through fillMaxWidth, capped at 520dp.
        val targets = measurables[0].measure(inOwn)
        val panel = measurables[1].measure(inOwn)

        val gapPx = PanelGap.roundToPx()
        val targetsPx = TargetsGap.roundToPx()
        // The stack height is the targets, the gap and the panel. This total drives both the
        // above-or-below choice and the clamping.
        val stackHeight = targets.height + targetsPx + panel.height

        // The stack goes below the capsule when it does not fit above it,
        // then is clamped between the insets.
        val minTop = insetTop + gapPx
        val maxBottom = c.maxHeight - insetBottom - gapPx
        // Example with the gap at 40px, insetTop 80 and anchorTop 300, so minTop is 120. A 400px
        // stack gives 300 - 40 - 400 = -140, which is below 120, so the stack goes below the
        // capsule.
        val isBelow = anchorTop - gapPx - stackHeight < minTop
        // The state is written only when it changes, so layout does not write state on every pass.
        // A change makes Panel recompose and flip the direction of its hint.
        if (isBelow != below) below = isBelow
        // Continuing the example with anchorBottom 360, maxHeight 2000 and insetBottom 100: top is
        // 360 + 40 = 400, the cap is 1860 - 400 = 1460, and the floor is 120, so top stays 400.
        // The floor is applied last, so a stack taller than the space between the insets keeps its
        // top at minTop.
        val top = (if (isBelow) anchorBottom + gapPx else anchorTop - gapPx - stackHeight)
            .coerceAtMost(maxBottom - stackHeight)
            .coerceAtLeast(minTop)

        // The panel always sits next to the capsule, the targets on its far side.
        layout(c.maxWidth, c.maxHeight) {
            // Below the capsule the panel comes first and the targets follow, keeping the panel
            // next to the capsule. Both are centred horizontally.
            if (isBelow) {
                panel.place((c.maxWidth - panel.width) / 2, top)
                targets.place((c.maxWidth - targets.width) / 2, top + panel.height + targetsPx)
            } else {
                // Above the capsule the targets come first, so the panel ends one gap above
                // anchorTop.
                targets.place((c.maxWidth - targets.width) / 2, top)
                panel.place((c.maxWidth - panel.width) / 2, top + targets.height + targetsPx)
            }
        }
    }
}

/**
 * Moves an in-window [Rect] into screen coordinates.
 */
private fun Rect.onScreen(view: android.view.View): Rect {
    // The host view's position on screen is read on every call, so the offset follows the view if
    // it moves.
    val origin = IntArray(2)
    view.getLocationOnScreen(origin)
    // Both edges of the rect shift by the view origin. Width and height are unchanged.
    return translate(origin[0].toFloat(), origin[1].toFloat())
}

/**
 * The two targets. They are always composed and only faded by alpha, so
 * their bounds are known before a drag starts.
 *
 * Bounds are taken in window coordinates and handed to [onBounds] once both
 * targets have been laid out.
 */
@Composable
private fun Targets(talk: CapsuleTalk, dragging: Boolean, onBounds: (cancel: Rect, edit: Rect) -> Unit) {
    // At alpha 0 the targets are still measured and positioned, so they take space in the stack
    // and report bounds even when hidden.
    val alpha = if (dragging) 1f else 0f
    // Slot 0 holds the cancel bounds and slot 1 holds the edit bounds. Rect.Zero is empty, so the
    // callback waits until both targets have reported once. After that, any new position from
    // either target fires it with the latest pair.
    val bounds = remember { arrayOf(Rect.Zero, Rect.Zero) }

    Row(
        modifier = Modifier.alpha(alpha),
        horizontalArrangement = Arrangement.spacedBy(56.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The cancel target writes slot 0 and fires only once slot 1 is non-empty. The edit target
        // below is the mirror case.
        Target(
            icon = MikaIcons.close,
            label = stringResource(R.string.capsule_voice_cancel),
            active = dragging && talk.aim == CapsuleVoice.Drop.Cancel,
            isCancel = true,
            onBounds = { bounds[0] = it; if (!bounds[1].isEmpty) onBounds(bounds[0], bounds[1]) },
        )
        Target(
            icon = MikaIcons.edit,
            label = stringResource(R.string.capsule_voice_edit),
            active = dragging && talk.aim == CapsuleVoice.Drop.Edit,
            isCancel = false,
            onBounds = { bounds[1] = it; if (!bounds[0].isEmpty) onBounds(bounds[0], bounds[1]) },
        )
    }
}

@Composable
private fun Target(
    icon: ImageVector,
    label: String,
    active: Boolean,
    isCancel: Boolean,
    onBounds: (Rect) -> Unit,
) {
    val colors = MikaTheme.colors
    // The active target grows to 1.18 times its size over 150ms, or snaps there under reduced
    // motion. The reported bounds ignore this scale.
    val scale by animateFloatAsState(
        targetValue = if (active) 1.18f else 1f,
        animationSpec = if (MikaTheme.reduceMotion) snap() else tween(150),
        label = "target",
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            // Bounds are taken before the scale, so the hit area stays the
            // resting size.
            Modifier
                .size(TargetSize)
                .onGloballyPositioned { onBounds(it.boundsInWindow()) }
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .glass(colors, CircleShape, false)
                .background(if (!active) colors.surface.copy(alpha = 0.95f) else {
                    // A resting target gets a near-opaque surface fill. An active target is filled
                    // with bad for cancel or accent for edit.
                    if (isCancel) colors.bad else colors.accent
                }, CircleShape)
                .testTag(if (isCancel) "capsule-voice-cancel" else "capsule-voice-edit"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                // Ink flips to onAccent on the filled target.
                tint = if (active) colors.onAccent else colors.ink,
            )
        }
        // White text with the TargetText shadow keeps the label readable over the dimmed screen.
        androidx.compose.material3.Text(
            label,
            color = Color.White,
            maxLines = 1,
            softWrap = false,
            style = TargetText,
        )
    }
}

/**
 * The panel: a header row, then what was said, then the level wave, then
 * the hint line.
 */
@Composable
private fun Panel(talk: CapsuleTalk, state: HoldToTalk.State, below: Boolean) {
    val colors = MikaTheme.colors

    // This is null in every state except Listening. Null leaves the timer hidden, the wave level
    // at 0f and the prompt on the recording text.
    val listening = state as? HoldToTalk.State.Listening
    // A release counts as converting straight away, before the hold state reaches Converting.
    val converting = talk.released || state is HoldToTalk.State.Converting
    // Once released or converting, the panel shows Send whatever was aimed at.
    val drop = if (converting) CapsuleVoice.Drop.Send else talk.aim
    // Cancel and edit cannot both be true, because drop holds a single value and becomes Send
    // while converting.
    val cancel = drop == CapsuleVoice.Drop.Cancel
    val edit = drop == CapsuleVoice.Drop.Edit

    Column(
        modifier = Modifier
            .padding(horizontal = 14.dp)
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .glass(colors, PanelShape, false)
            .then(
                if (cancel) Modifier.border(1.5.dp, colors.bad, PanelShape) else Modifier,
            )
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 14.dp)
            .testTag("capsule-voice-panel"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: status dot, title, engine chip and elapsed time.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Status dot: bad on cancel, ink2 on edit or converting, accent otherwise.
            Box(
                Modifier
                    .size(8.dp)
                    .drawBehind {
                        // Cancel takes precedence, then edit or converting, and only then the
                        // accent colour.
                        drawCircle(
                            color = when {
                                cancel -> colors.bad
                                edit || converting -> colors.ink2
                                else -> colors.accent
                            },
                        )
                    },
            )
            // With fill = false the title shrinks and ellipsizes when space runs short but does
            // not claim the leftover width. That width goes to the weighted Spacer, which pushes
            // the timer to the right edge.
            androidx.compose.material3.Text(
                text = talk.title,
                modifier = Modifier.weight(1f, fill = false),
                color = colors.ink2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = HeadText,
            )
            // The engine chip is left out entirely when the engine name is empty.
            if (talk.engine.isNotEmpty()) {
                androidx.compose.material3.Text(
                    talk.engine,
                    modifier = Modifier
                        .background(colors.fill, RoundedCornerShape(7.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = colors.ink2,
                    maxLines = 1,
                    softWrap = false,
                    style = ChipText,
                )
            }
            Spacer(Modifier.weight(1f))
            // Elapsed time is shown only while listening and is formatted by ChatCopy.clock.
            if (listening != null) {
                androidx.compose.material3.Text(
                    text = ChatCopy.clock(listening.elapsedMs),
                    color = colors.ink3,
                    style = TimeText,
                )
            }
        }

        // Committed and provisional text are joined here. The result is null when not listening
        // and empty when both parts are empty.
        val live = listening?.let { it.stable + it.tail }
        val line = buildAnnotatedString {
            if (live.isNullOrEmpty()) {
                val prompt = when {
                    converting -> ""
                    // The `live` flag chooses between the say-now prompt and the recording prompt.
                    listening?.live == true -> stringResource(R.string.voice_say_now)
                    else -> stringResource(R.string.voice_recording)
                }
                withStyle(SpanStyle(color = colors.ink3)) { append(prompt) }
            } else {
                // Committed words dark, the provisional tail dim.
                withStyle(SpanStyle(color = colors.ink)) { append(listening?.stable ?: "") }
                withStyle(SpanStyle(color = colors.ink2)) { append(listening?.tail ?: "") }
            }
        }

        // While converting with nothing heard, a spinner takes the text's place.
        if (converting && live.isNullOrEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .heightIn(min = 52.dp)
                    .testTag("capsule-voice-converting"),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner animates unless reduced motion is on, and is drawn in accentSoft and
                // accent.
                Spinner(
                    Modifier.size(15.dp),
                    !MikaTheme.reduceMotion,
                    colors.accentSoft,
                    colors.accent,
                )
                androidx.compose.material3.Text(
                    text = stringResource(R.string.voice_converting),
                    color = colors.ink2,
                    maxLines = 1,
                    softWrap = false,
                    style = SaidText,
                )
            }
        } else {
            // A cancel aim fades the transcript to 40% and strikes it through. At most five lines
            // show before an ellipsis.
            androidx.compose.material3.Text(
                text = line,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .heightIn(min = 52.dp) // room for two lines even when empty
                    .alpha(if (cancel) 0.4f else 1f),
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
                style = if (cancel) SaidText.copy(textDecoration = TextDecoration.LineThrough) else SaidText,
            )
        }

        // The wave is hidden while converting. Otherwise it draws the current level, muted in ink3
        // when aiming at cancel or edit.
        if (!converting) {
            Box(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                VoiceWave(
                    listening?.level ?: 0f,
                    cancel,
                    MikaTheme.reduceMotion,
                    if (cancel || edit) colors.ink3 else colors.accent,
                )
            }
        }

        // Hint line; `below` picks which way it points.
        if (!converting) {
        // The accessibility hint always wins when the talk did not start by touch. After that come
        // cancel and edit, then the send hint while live, and otherwise the convert hint. For send
        // and convert, `below` picks the down or up wording.
        val foot = when {
            !talk.byTouch -> stringResource(R.string.capsule_voice_foot_a11y)
            cancel -> stringResource(R.string.capsule_voice_foot_cancel)
            edit -> stringResource(R.string.capsule_voice_foot_edit)
            listening?.live == true -> stringResource(
                if (below) R.string.capsule_voice_foot_send_down else R.string.capsule_voice_foot_send_up,
            )
            else -> stringResource(
                if (below) R.string.capsule_voice_foot_convert_down else R.string.capsule_voice_foot_convert_up,
            )
        }
        androidx.compose.material3.Text(
            text = foot,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            color = colors.ink3,
            maxLines = 2,
            softWrap = true,
            style = FootText,
        )
        }
    }
}

/**
 * This is the alpha of the black dim once fully faded in.
 */
private const val DIM = 0.28f

/**
 * PanelGap is both the gap from the capsule and the minimum gap from each inset.
 */
private val PanelGap = 16.dp
/**
 * TargetsGap is the vertical gap between the targets row and the panel.
 */
private val TargetsGap = 18.dp
/**
 * TargetSize is the resting size of each target, and so the size of its reported hit bounds.
 */
private val TargetSize = 62.dp
private val PanelShape = RoundedCornerShape(24.dp)

private val HeadText = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp)
/**
 * The "tnum" feature uses tabular figures, so every digit takes the same width and the ticking
 * clock keeps a steady width.
 */
private val TimeText = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp, fontFeatureSettings = "tnum")
private val ChipText = TextStyle(fontSize = 11.5.sp, lineHeight = 15.sp)
private val SaidText = TextStyle(fontSize = 17.5.sp, lineHeight = 26.sp)
private val FootText = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, textAlign = TextAlign.Center)
private val TargetText = TextStyle(
    fontSize = 12.5.sp,
    lineHeight = 16.sp,
    fontWeight = FontWeight.Medium,
    shadow = Shadow(
        color = Color.Black.copy(alpha = 0.4f),
        offset = Offset(0f, 1f),
        blurRadius = 3f,
    ),
)
