package com.pelberio.mika.capsule

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.VoiceHold
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechEngineSpec
import com.pelberio.mika.voice.VoiceSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Rules of the capsule's voice: where a held finger lets go, and what the panel and notes say. */
object CapsuleVoice {
    /** What happens to the words when the finger lets go. */
    enum class Drop { Send, Edit, Cancel }

    /** Over the cancel target cancels, over the edit target edits, anywhere else sends; [slop] px widen each target. */
    fun drop(x: Float, y: Float, cancelAt: Rect, editAt: Rect, slop: Int): Drop {
        val at = Offset(x, y)
        return when {
            !cancelAt.isEmpty && cancelAt.inflate(slop.toFloat()).contains(at) -> Drop.Cancel
            !editAt.isEmpty && editAt.inflate(slop.toFloat()).contains(at) -> Drop.Edit
            else -> Drop.Send
        }
    }

    /** The voice panel's title: what the words will go to. */
    fun title(card: CardView?): String = when (card) {
        null -> CapsuleCopy.IDLE
        is CardView.Detail -> card.run.run.goal
        is CardView.Chat -> card.run?.run?.goal ?: card.title ?: tr(R.string.chat_new)
        is CardView.Kept -> card.page.goal
    }

    /** The note confirming spoken words were sent as [kind]. */
    fun sent(kind: CardInputKind, text: String): String = tr(
        when (kind) {
            CardInputKind.Steer -> R.string.capsule_sent_steer
            CardInputKind.Answer -> R.string.capsule_sent_answer
            CardInputKind.Continue, CardInputKind.Start -> R.string.capsule_sent_start
        },
        text,
    )
}

/**
 * The capsule's talk: a hold-to-talk session on the voice the app resolves, started by holding the
 * capsule ([byTouch]) or by its accessibility action. The finished words go to [onSpoken] with the
 * chosen [CapsuleVoice.Drop]. Main thread only.
 */
class CapsuleTalk(
    private val context: Context,
    private val voice: () -> VoiceSource,
    private val scope: CoroutineScope,
    private val onSpoken: (CapsuleVoice.Drop, HoldToTalk.State) -> Unit,
) {
    sealed interface Begin {
        data object Started : Begin
        data object NoPermission : Begin
        data class Unavailable(val why: SpeechEngineSpec.Why) : Begin
    }

    private val voiceHold by lazy { VoiceHold(voice(), scope) }

    /** The gesture; its state drives the panel. */
    val hold: VoiceHold.Gesture get() = voiceHold.hold

    /** The engine's name for the panel; empty when there is none. */
    val engine: String get() = voiceHold.engine

    var active by mutableStateOf(false)
        private set
    var byTouch by mutableStateOf(false)
        private set
    /** The finger came up (or talk was ended); the words are being turned into text. */
    var released by mutableStateOf(false)
        private set
    var title by mutableStateOf("")
    /** The target under the finger. */
    var aim by mutableStateOf(CapsuleVoice.Drop.Send)
        private set

    /** Screen bounds of the panel's targets, reported once they are laid out. */
    var cancelAt = Rect.Zero
    var editAt = Rect.Zero

    private var drop: CapsuleVoice.Drop? = null
    private var job: Job? = null

    fun begin(title: String, byTouch: Boolean): Begin {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return Begin.NoPermission
        }
        (voice().spec() as? SpeechEngineSpec.Unavailable)?.let { return Begin.Unavailable(it.why) }
        job?.cancel()
        this.title = title
        this.byTouch = byTouch
        released = false
        aim = CapsuleVoice.Drop.Send
        drop = null
        hold.start()
        active = true
        job = scope.launch {
            launch {
                while (true) {
                    delay(TICK_MS)
                    hold.tick()
                }
            }
            hold.state.collect { s ->
                when (s) {
                    is HoldToTalk.State.Done, is HoldToTalk.State.Problem -> {
                        val d = drop ?: aim
                        end()
                        hold.reset()
                        onSpoken(d, s)
                    }
                    // Back to idle without a result: the words were cancelled.
                    HoldToTalk.State.Idle -> {
                        end()
                        onSpoken(CapsuleVoice.Drop.Cancel, s)
                    }
                    else -> Unit
                }
            }
        }
        return Begin.Started
    }

    /** The finger moved to ([x], [y]) on screen. */
    fun move(x: Float, y: Float, slop: Int) {
        if (!active || released) return
        aim = CapsuleVoice.drop(x, y, cancelAt, editAt, slop)
        hold.armCancel(aim == CapsuleVoice.Drop.Cancel)
    }

    /** Ends listening: the words are cancelled, or turned into text and sent or edited. */
    fun finish(drop: CapsuleVoice.Drop) {
        if (!active || released) return
        this.drop = drop
        aim = drop
        released = true
        if (drop == CapsuleVoice.Drop.Cancel) hold.cancel() else hold.stop()
    }

    /** Drops the talk without a result. */
    fun abort() {
        if (!active) return
        end()
        hold.cancel()
        hold.reset()
    }

    private fun end() {
        job?.cancel()
        job = null
        active = false
        released = false
    }

    private companion object {
        const val TICK_MS = 100L
    }
}
