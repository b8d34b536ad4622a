package com.pelberio.mika.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechEngineSpec
import com.pelberio.mika.voice.VoiceSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The chat composer's hold-to-talk: a [HoldToTalk] gesture fed by a new session from [source]
 * for each hold, with what the voice UI shows around it. Main thread only.
 */
class VoiceHold(private val source: VoiceSource, private val scope: CoroutineScope) {
    val hold = Gesture()
    var haptic: () -> Unit = {}

    /** True when the mic may be used now; otherwise asks for it (see rememberVoiceHold). */
    var ensureMic: () -> Boolean = { false }
    var holding by mutableStateOf(false)
    var sheet by mutableStateOf<VoiceSheet?>(null)
    var toast by mutableStateOf<String?>(null)

    /** The engine of the current hold, named for the listening card; empty when there is none. */
    var engine by mutableStateOf("")
        private set

    /** Ends the hold as if the finger came up. */
    fun stop() {
        holding = false
        hold.stop()
    }

    inner class Gesture {
        private val machine = HoldToTalk(SystemClock::elapsedRealtime)
        private var events: Job? = null
        val state = machine.state

        /** Opens a session on the chosen engine and follows its events. */
        fun start() {
            engine = when (val spec = source.spec()) {
                is SpeechEngineSpec.System -> tr(R.string.speech_system)
                is SpeechEngineSpec.Doubao -> tr(R.string.speech_doubao_model)
                is SpeechEngineSpec.Provider -> spec.model
                is SpeechEngineSpec.Unavailable -> ""
            }
            val session = source.session()
            events?.cancel()
            machine.press(session)
            events = scope.launch { session.events.collect(machine::onEvent) }
        }

        fun stop() = machine.release()

        /** Lets go with the cancel armed: what was heard is dropped. */
        fun cancel() {
            machine.armCancel(true)
            machine.release()
        }

        fun armCancel(armed: Boolean) = machine.armCancel(armed)
        fun tick() = machine.tick()
        fun reset() = machine.reset()
    }
}

/** Why voice cannot start, explained in a sheet. */
sealed interface VoiceSheet {
    data object Permission : VoiceSheet
    data object MicBlocked : VoiceSheet
    data class Unavailable(val why: SpeechEngineSpec.Why) : VoiceSheet
}

/** Remembers the answer to the microphone prompt, so a lasting refusal can be told from a first ask. */
object MicPermission {
    private const val PREFS = "voice"
    private const val DENIED = "mic_denied"

    fun record(context: Context, granted: Boolean) {
        prefs(context).edit().putBoolean(DENIED, !granted).apply()
    }

    fun denied(context: Context): Boolean = prefs(context).getBoolean(DENIED, false)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
