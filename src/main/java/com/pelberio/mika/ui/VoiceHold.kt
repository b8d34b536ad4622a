/*
 * Turns a VoiceSource into a press-and-hold recorder for the chat composer: a quick tap stays a
 * tap, while holding past a short window records until release, and sliding up arms a cancel.
 * rememberVoiceHold builds the VoiceHold, gives it the haptic and ensureMic callbacks each
 * composition, and reacts to its hold state by handing finished text to onText, showing a toast or
 * choosing an explanation sheet. The holdToTalk modifier drives hold.start, armCancel, stop and
 * cancel from pointer events, and it uses the callbacks that rememberVoiceHold assigns.
 * VoiceBarCover, VoiceFloat and VoiceSheetHost only read the shared holding, toast and sheet
 * fields and the Listening state to draw the live recording. Toasts and sheets clear themselves
 * through the same fields.
 */
package com.pelberio.mika.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GlassBackdrop
import com.pelberio.mika.ui.components.GlassBar
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.components.glassBlurSupported
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechEngineSpec
import com.pelberio.mika.voice.SpeechFailure
import com.pelberio.mika.voice.VoiceSource
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

// Hold-to-talk voice input for the chat composer: the gesture, the listening UI floating above
// the composer, and the sheets that explain why voice cannot start.

private const val HOLD_MS = 300L
private const val MAX_MS = 60_000L
private const val COUNTDOWN_MS = 10_000L
private const val MIN_TOTAL_MS = 500L
/**
 * Number of bars VoiceWave draws; each bar's resting height comes from its index, so changing the
 * count changes the pattern as well as the width.
 */
private const val WAVE_BARS = 14

/**
 * How far the finger must slide up from where it first went down before releasing cancels instead
 * of stopping; converted to pixels per density in holdToTalk.
 */
private val CancelLift = 80.dp

// Stand-in state when there is no voice hold to observe.
private val IdleState = MutableStateFlow<HoldToTalk.State>(HoldToTalk.State.Idle)

/**
 * Returns null when there is nothing to record with, so callers can leave out the gesture and
 * voice UI entirely; otherwise it returns the same VoiceHold for as long as the source is
 * unchanged.
 */
@Composable
fun rememberVoiceHold(source: VoiceSource?, onText: (String) -> Unit): VoiceHold? {
    // No source, or voice switched off: no voice hold at all.
    val off = remember(source) {
        // spec() is read once per source instance, since this block is keyed only on source; a
        // later switch to Off without a new source is not seen here.
        val spec = source?.spec()
        source == null || (spec is SpeechEngineSpec.Unavailable &&
            spec.why == SpeechEngineSpec.Why.Off)
    }
    val scope = rememberCoroutineScope()
    // The VoiceHold is tied to this composition's coroutine scope and rebuilt only when the source
    // or the off flag changes.
    val vh = remember(source, off) {
        if (off || source == null) null else VoiceHold(source, scope)
    } ?: return null
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current

    // Remembers the answer to the mic permission prompt.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        MicPermission.record(context, granted)
    }

    // Refreshed on every composition so the gesture uses the current context and launcher.
    vh.haptic = { haptics.performHapticFeedback(HapticFeedbackType.LongPress) }
    // Returns true only when RECORD_AUDIO is already granted; every other path shows a sheet or
    // the system prompt and returns false, so the caller must not start recording on that press.
    vh.ensureMic = {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            // Once denied with no rationale to show, the system will not prompt again:
            // explain in a sheet instead.
            val activity = context.findActivity()
            // The sheet is chosen only when MicPermission reports an earlier denial, an Activity
            // can be found and no rationale applies; otherwise, including when no Activity is
            // found, the system prompt is launched.
            if (MicPermission.denied(context) && activity != null &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
            ) {
                vh.sheet = VoiceSheet.Permission
            } else {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            }
            // False even after launching the prompt: the grant arrives later, so the user has to
            // press again.
            false
        }
    }

    // Every hold-state change recomposes here and restarts the effects keyed on state and
    // listening below.
    val state by vh.hold.state.collectAsState()
    // Keyed on the state value, so each Done or Problem is handled once; reset afterwards returns
    // the hold to a state this effect ignores.
    LaunchedEffect(state) {
        when (val s = state) {
            is HoldToTalk.State.Done -> {
                onText(s.text)
                vh.hold.reset()
            }
            is HoldToTalk.State.Problem -> {
                when (val why = s.why) {
                    // A Problem with no reason becomes the short no-match toast, not a sheet.
                    null -> vh.toast = VoiceCopy.NO_MATCH
                    is SpeechFailure.Unavailable -> vh.sheet = VoiceSheet.Unavailable(why.why)
                    // Permission in place but still refused: the mic is blocked. Otherwise
                    // ensureMic has already asked for it.
                    SpeechFailure.NoPermission -> if (vh.ensureMic()) vh.sheet = VoiceSheet.MicBlocked
                    SpeechFailure.AudioError -> vh.sheet = VoiceSheet.MicBlocked
                    else -> vh.toast = VoiceCopy.failure(why)
                }
                // Reset after every Problem, so the next press starts from a fresh state whichever
                // branch ran.
                vh.hold.reset()
            }
            else -> {}
        }
    }

    // Ticks the hold every 100 ms while listening.
    val listening = state is HoldToTalk.State.Listening
    LaunchedEffect(listening) {
        // listening is captured when the effect starts; when the state leaves Listening the key
        // changes, this run is cancelled and the new run skips the loop.
        while (listening) {
            delay(100)
            vh.hold.tick()
        }
    }

    LaunchedEffect(vh.toast) {
        val t = vh.toast ?: return@LaunchedEffect
        // The no-match toast stays 2 s and every other toast 3.5 s; a new toast text restarts the
        // timer, but the same text set again does not.
        delay(if (t == VoiceCopy.NO_MATCH) 2000 else 3500)
        vh.toast = null
    }

    // Going to the background or leaving composition stops a hold that is still in progress, so it
    // does not go on after the finger can no longer be tracked.
    LifecycleStartEffect(vh) {
        onStopOrDispose {
            if (vh.holding) vh.stop()
        }
    }
    return vh
}

/**
 * Gives callers a state even without a VoiceHold by reading the shared Idle flow, which never
 * changes.
 */
@Composable
fun voiceState(vh: VoiceHold?): HoldToTalk.State {
    val flow = vh?.hold?.state ?: IdleState
    return flow.collectAsState().value
}

// ---- gesture ------------------------------------------------------------------------------

@Composable
fun Modifier.holdToTalk(vh: VoiceHold, onTap: () -> Unit): Modifier {
    val density = LocalDensity.current
    val cancelPx = with(density) { CancelLift.toPx() }
    // The gesture restarts when vh or the pixel threshold changes, for example after a density
    // change; a restart cancels a live gesture, and its finally block still runs.
    return pointerInput(vh, cancelPx) {
        awaitEachGesture {
            // requireUnconsumed = false lets the press start even if a child has already consumed
            // the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Lifting inside the hold window is a tap; staying down past it starts a recording.
            var tapped = false
            // early is true if the pointer went up or was cancelled within HOLD_MS, and null if
            // the window ran out with the finger still down.
            val early = withTimeoutOrNull(HOLD_MS) {
                val up = waitForUpOrCancellation()
                // Only a real release counts as a tap; a cancelled pointer gives null, so the
                // gesture ends without onTap.
                tapped = up != null
                up?.consume()
                true
            }
            // Any early end, tap or not, ends this gesture before the mic is checked, so a quick
            // tap never triggers a permission prompt.
            if (early != null) {
                if (tapped) onTap()
                return@awaitEachGesture
            }
            // Without the mic the rest of this press is ignored; the next press starts a new
            // gesture.
            if (!vh.ensureMic()) return@awaitEachGesture
            vh.haptic()
            // holding is set before start so the cover and cancel hint can show as soon as the
            // state turns to Listening.
            vh.holding = true
            vh.hold.start()
            var armed = false
            try {
                while (true) {
                    // Only the first finger is followed; if its change is missing from an event,
                    // the loop ends and the hold is stopped or cancelled as if released.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) {
                        change.consume()
                        break
                    }
                    // Sliding up past the threshold arms the cancel; sliding back disarms it.
                    val lift = down.position.y - change.position.y
                    // Screen y grows downward, so lift is positive when the finger moves up. At 3x
                    // density cancelPx is 240 px; moving from y 1000 to 700 gives 300 and arms,
                    // and moving back to 850 gives 150 and disarms. armCancel is called only when
                    // the armed state flips, not on every move.
                    if ((lift > cancelPx) != armed) {
                        armed = !armed
                        vh.hold.armCancel(armed)
                    }
                }
            } finally {
                // The finally block also runs when the gesture coroutine is cancelled, so holding
                // is always cleared and the hold always ends one way or the other.
                vh.holding = false
                if (armed) vh.hold.cancel() else vh.hold.stop()
            }
        }
    }
}

// ---- the cover (replaces the bar while a hold is live) -----------------------------------

// Shown in place of the input bar while a hold is live: the level meter and what releasing
// will do.
@Composable
fun VoiceBarCover(
    vh: VoiceHold,
    state: HoldToTalk.State,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    val holding = vh.holding
    val live = state as? HoldToTalk.State.Listening
    // Draws nothing unless a finger is still down and the state is Listening; after release the
    // bar shows again even if listening has not ended yet.
    if (!holding || live == null) return
    val colors = MikaTheme.colors
    // An armed cancel takes priority over the live and convert labels, so the text always matches
    // what releasing will do.
    val label = stringResource(
        when {
            live.cancelArmed -> R.string.voice_release_cancel
            live.live -> R.string.voice_release_fill
            else -> R.string.voice_release_convert
        },
    )
    Row(
        modifier
            .clip(CircleShape)
            .background(if (live.cancelArmed) colors.bad else colors.accent)
            .testTag("voice-bar"),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VoiceWave(live.level, live.cancelArmed, reduceMotion, colors.onAccent)
        Text(text = label, color = colors.onAccent, maxLines = 1, style = BarLabel)
    }
}

// A row of bars whose heights follow the mic level, rippling unless motion is reduced; flat
// while the cancel is armed.
@Composable
fun VoiceWave(level: Float, cancelArmed: Boolean, reduceMotion: Boolean, color: Color) {
    // The level is clamped to 0..1 and eased over 120 ms to smooth jumps between mic readings;
    // under reduced motion it snaps, and an armed cancel drives it to 0.
    val lvl by animateFloatAsState(
        targetValue = if (cancelArmed) 0f else level.coerceIn(0f, 1f),
        animationSpec = if (reduceMotion) snap() else tween(durationMillis = 120),
        label = "wave-level",
    )
    // The infinite transition exists only in the moving branch; with reduced motion or an armed
    // cancel the phase stays 0, so the bars hold still.
    val phase = if (reduceMotion || cancelArmed) {
        0f
    } else {
        val t = rememberInfiniteTransition(label = "wave")
        val p by t.animateFloat(
            initialValue = 0f,
            targetValue = 2f * PI.toFloat(),
            animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
            label = "wave-phase",
        )
        p
    }
    // Floor height for every bar in dp; with all factors at their lowest a bar is still just above
    // 5.
    val minH = 5f
    Row(
        Modifier.height(22.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Resting height comes from the index: bar 0 has base 8 because sin 0 is 0, and bar 1 has
        // base of about 21.9 because sin 1.7 is about 0.99. The largest base, 22, fits the 22 dp
        // row exactly.
        repeat(WAVE_BARS) { i ->
            val base = 8f + 14f * abs(sin(i * 1.7f).toFloat()) // the resting ripple
            // Ripple runs from 0.1 to 1.0 and goes round once per second as phase moves 0 to 2π;
            // the 0.9 step offsets neighbouring bars so the crest travels along the row.
            val ripple = if (reduceMotion) 1f else 0.55f + 0.45f * sin(i * 0.9f + phase).toFloat()
            // Silence still shows a quarter of the ripple. Bar 0 at phase 0 has ripple 0.55, so at
            // full level h = 5 + 3 × 1 × 0.55 = 6.65, and in silence h = 5 + 3 × 0.25 × 0.55 ≈
            // 5.41.
            val h = minH +
                (base - minH) * (0.25f + 0.75f * lvl) * ripple // the loudness riding on it
            Box(
                Modifier
                    .width(3.dp)
                    .height(if (cancelArmed) 4.dp else h.dp)
                    .background(color, RoundedCornerShape(2.dp)),
            )
        }
    }
}

// ---- the float (a translucent surface free-floating just above the composer) --------------

// The cancel hint, the listening card and toasts, floating above the composer.
@Composable
fun VoiceFloat(
    vh: VoiceHold,
    state: HoldToTalk.State,
    title: String,
    backdrop: GlassBackdrop?,
    reduceMotion: Boolean,
) {
    // Takes no height itself: the content is placed above the box, 12dp clear of it.
    val rise = with(LocalDensity.current) { 12.dp.roundToPx() }
    val live = state as? HoldToTalk.State.Listening
    // The last listening frame, kept so the card still has content while it animates out.
    val last = remember { arrayOfNulls<HoldToTalk.State.Listening>(1) }
    // Written during composition into a plain array, not state, so the write causes no
    // recomposition and the exiting card keeps the last frame it saw.
    if (live != null) last[0] = live
    Box(
        Modifier
            .fillMaxWidth()
            .layout { m, c ->
                val p = m.measure(c.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
                // Reports zero height so the composer layout is unchanged, and places the content
                // fully above the box. With 200 px of content and a rise of 36 px at 3x density,
                // the content is placed at y = -236, so its bottom is 36 px above the box top.
                layout(c.maxWidth, 0) { p.place(0, -p.height - rise) }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The hint needs a finger still down; the card below needs only the Listening state.
            AnimatedVisibility(
                visible = vh.holding && live != null,
                enter = fadeIn(tween(if (reduceMotion) 0 else 200)),
                exit = fadeOut(tween(if (reduceMotion) 0 else 150)),
            ) {
                CancelHint(live?.cancelArmed ?: false, Modifier.padding(bottom = 14.dp))
            }
            // The card's content is read from last, not live, because live is already null while
            // the exit animation runs.
            AnimatedVisibility(
                visible = live != null,
                enter = if (reduceMotion) {
                    fadeIn(snap())
                } else {
                    fadeIn(tween(200)) + slideInVertically(tween(200)) { it / 12 } +
                        scaleIn(tween(200), initialScale = 0.98f)
                },
                exit = fadeOut(tween(if (reduceMotion) 0 else 150)),
            ) { last[0]?.let { ListenCard(it, title, vh.engine, backdrop) } }
            // Toasts only while not listening.
            vh.toast?.let { if (live == null) VoiceToast(it) }
        }
    }
}

// Tells the finger how to cancel; turns red once the cancel is armed.
@Composable
private fun CancelHint(armed: Boolean, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier
            .floatShadow(c, shape)
            .background(if (armed) c.bad else c.surface, shape)
            .padding(horizontal = 14.dp, vertical = 7.dp)
            .testTag("voice-cancel-hint"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            MikaIcons.up,
            contentDescription = null,
            Modifier.size(15.dp),
            if (armed) c.onAccent else c.ink2,
        )
        Text(
            text = stringResource(
                if (armed) R.string.voice_release_cancel else R.string.voice_slide_cancel,
            ),
            color = if (armed) c.onAccent else c.ink2,
            style = HintText,
        )
    }
}

// Frosted card with the title, engine, elapsed time, the words so far and the footer hint.
@Composable
private fun ListenCard(
    live: HoldToTalk.State.Listening,
    title: String,
    engine: String,
    backdrop: GlassBackdrop?,
) {
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(22.dp)
    // A red border marks an armed cancel; the card's layout stays the same either way.
    GlassBar(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("voice-listen")
            .let { if (live.cancelArmed) it.border(1.5.dp, c.bad, shape) else it },
        backdrop = backdrop,
        shape = shape,
    ) {
        Column(
            Modifier
                .weight(1f)
                .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RecDot(live.cancelArmed)
                // weight(1f, fill = false) lets the title shrink and ellipsize only when space
                // runs out, leaving room for the engine chip and the clock.
                Text(
                    text = title,
                    color = c.ink2,
                    style = HeadText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // No chip at all when the engine name is empty.
                if (engine.isNotEmpty()) {
                    Text(
                        text = engine,
                        color = c.ink2,
                        style = ChipText,
                        maxLines = 1,
                        modifier = Modifier
                            .background(c.fill, RoundedCornerShape(7.dp))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
                // Takes up the leftover width so the elapsed time sits at the far end of the row.
                Spacer(Modifier.weight(1f))
                Text(text = ChatCopy.clock(live.elapsedMs), color = c.ink3, style = TimeText)
            }

            // Settled words in primary ink, the still-revising tail muted; with nothing heard
            // yet a prompt shows instead. An armed cancel strikes the text through.
            val transcript = buildAnnotatedString {
                if (live.stable.isEmpty() && live.tail.isEmpty()) {
                    val prompt = stringResource(
                        if (live.live) R.string.voice_say_now else R.string.voice_recording,
                    )
                    withStyle(SpanStyle(color = c.ink3)) { append(prompt) }
                } else {
                    withStyle(SpanStyle(color = c.ink)) { append(live.stable) }
                    withStyle(SpanStyle(color = c.ink2)) { append(live.tail) }
                }
            }
            // At most six lines, and at least 54 dp tall so the card does not jump as the first
            // words arrive; an armed cancel both fades and strikes through the text.
            Text(
                text = transcript,
                style = if (live.cancelArmed) ListenText.copy(textDecoration = TextDecoration.LineThrough) else ListenText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 6,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .heightIn(min = 54.dp)
                    .alpha(if (live.cancelArmed) 0.4f else 1f),
            )

            // Footer hint and, when time runs short, the countdown.
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(if (live.live) R.string.voice_foot_live else R.string.voice_foot_convert),
                    color = c.ink3,
                    style = FootText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The countdown shows only when VoiceCopy.countdown returns text for this elapsed
                // time.
                VoiceCopy.countdown(live.elapsedMs)?.let {
                    Text(text = it, color = c.warn, style = FootText)
                }
            }
        }
    }
}

// Recording dot with a pulsing halo; red and still once the cancel is armed.
@Composable
private fun RecDot(armed: Boolean) {
    val c = MikaTheme.colors
    val reduceMotion = MikaTheme.reduceMotion
    // No halo with reduced motion or an armed cancel; the transition is created only in the
    // pulsing branch.
    val pulse = if (reduceMotion || armed) {
        0f
    } else {
        val t = rememberInfiniteTransition(label = "rec")
        val p by t.animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
            label = "rec-halo",
        )
        p
    }
    Box(
        Modifier
            .size(8.dp)
            .drawBehind {
                // The halo is skipped at pulse 0 and grows up to 5 dp beyond the dot's radius,
                // reversing every 600 ms.
                if (pulse > 0f) drawCircle(c.accentSoft, radius = size.minDimension / 2 + 5.dp.toPx() * pulse)
                drawCircle(if (armed) c.bad else c.accent)
            },
    )
}

@Composable
private fun VoiceToast(text: String) {
    val c = MikaTheme.colors
    // Inverted colours so the toast stands apart from the surfaces around it: background-coloured
    // text on ink at 88% opacity.
    Text(
        text = text,
        color = c.bg,
        style = ToastText,
        maxLines = 2,
        modifier = Modifier
            .background(c.ink.copy(alpha = 0.88f), RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 9.dp)
            .testTag("voice-toast"),
    )
}

// ---- the recording's aftercare ------------------------------------------------------------

// Spinner and label while a recording is being converted.
@Composable
fun VoiceConverting(modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    Row(
        modifier.testTag("voice-converting"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The spinner's boolean argument is the inverse of the theme's reduce-motion flag.
        Spinner(Modifier.size(13.dp), !MikaTheme.reduceMotion, c.accentSoft, c.accent)
        Text(
            text = stringResource(R.string.voice_converting),
            style = MikaType.body,
            color = c.ink2,
            maxLines = 1,
        )
    }
}

// Centered, muted one-line placeholder for the given composer mode.
@Composable
fun VoicePlaceholder(mode: ComposerMode, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    // The text is centered across the full width and ellipsized if the mode's placeholder does not
    // fit on one line.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        Text(
            text = ChatCopy.voicePlaceholder(mode),
            style = MikaType.body,
            color = c.ink3,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Fades, and where blur is supported slightly blurs, content while the voice UI is up.
@Composable
fun Modifier.voiceDim(dim: Boolean, reduceMotion: Boolean): Modifier {
    // level eases between 0 and 1 over 250 ms, or snaps under reduced motion; it scales both the
    // fade and the blur.
    val target = if (dim) 1f else 0f
    val level by animateFloatAsState(
        targetValue = target,
        animationSpec = if (reduceMotion) snap() else tween(250),
        label = "voice-dim",
    )
    // Once fully undimmed, no graphics layer is added at all.
    if (level == 0f) return this
    return this.graphicsLayer {
        alpha = 1f - 0.55f * level
        // At full dim the alpha is 0.45. The blur is 1.5 dp times the level: at 2x density that is
        // 3 px, and below a level of about 0.17 the radius is under 0.5 px, so no blur is set.
        if (glassBlurSupported) {
            // Radii below half a pixel drop the effect entirely.
            val radius = 1.5.dp.toPx() * level
            renderEffect = if (radius < 0.5f) null else BlurEffect(radius, radius, TileMode.Clamp)
        }
    }
}

// ---- explanation sheet --------------------------------------------------------------------

// Explains why voice cannot start (engine unavailable, mic permission, mic blocked) and offers
// the way to fix it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceSheetHost(vh: VoiceHold, onPickSpeech: () -> Unit) {
    // Shows nothing unless a sheet has been set, whether by the permission check or by a failure
    // in rememberVoiceHold.
    val sheet = vh.sheet ?: return
    val c = MikaTheme.colors
    val context = LocalContext.current
    val title: String
    val body: String
    val action: String
    // The action defaults to the speech picker and is replaced only for the two mic sheets.
    var go: () -> Unit = onPickSpeech
    // The when must cover every VoiceSheet case, because title, body and action are vals that each
    // branch has to assign.
    when (sheet) {
        is VoiceSheet.Unavailable -> {
            title = stringResource(R.string.voice_unavailable_title)
            body = VoiceCopy.unavailable(sheet.why)
            action = stringResource(R.string.voice_go_pick)
        }
        VoiceSheet.Permission, VoiceSheet.MicBlocked -> {
            val blocked = sheet == VoiceSheet.MicBlocked
            title = stringResource(if (blocked) R.string.voice_mic_blocked_title else R.string.voice_permission_title)
            body = stringResource(if (blocked) R.string.voice_mic_blocked_body else R.string.voice_permission_body)
            action = stringResource(R.string.voice_permission_open)
            // Opens this app's own system settings page; NEW_TASK allows the start from a context
            // that is not an Activity.
            go = {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
    // skipPartiallyExpanded opens the sheet at full height in one step.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vh.sheet = null },
        sheetState = state,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = c.surface,
    ) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 20.dp, end = 20.dp, bottom = 18.dp).testTag("voice-sheet"),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = title, style = MikaType.title, color = c.ink)
            Text(text = body, style = SheetBody, color = c.ink2, modifier = Modifier.padding(top = 8.dp))
            Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both buttons and a swipe-down dismiss clear vh.sheet, which is what removes the
                // sheet from composition.
                MikaButton(
                    stringResource(R.string.ok_got_it),
                    { vh.sheet = null },
                    Modifier.weight(1f),
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Medium,
                )
                MikaButton(
                    action,
                    {
                        // The sheet is cleared before the action runs, so it is gone even if the
                        // action leaves the app.
                        vh.sheet = null
                        go()
                    },
                    Modifier.weight(1f),
                    size = ButtonSize.Medium,
                )
            }
        }
    }
}

// ---- type ---------------------------------------------------------------------------------

private val BarLabel = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
private val HintText = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
private val HeadText = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp)
private val ChipText = TextStyle(fontSize = 11.5.sp, lineHeight = 15.sp)
/**
 * Tabular figures keep each digit the same width, so the running clock does not shift as the time
 * changes.
 */
private val TimeText = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp, fontFeatureSettings = "tnum")
private val ListenText = TextStyle(fontSize = 18.sp, lineHeight = 27.sp)
private val FootText = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
private val ToastText = TextStyle(fontSize = 13.5.sp, lineHeight = 19.sp)
private val SheetBody = TextStyle(fontSize = 14.sp, lineHeight = 23.sp)
