/*
 * Runs one record-then-transcribe session: the recorder starts in init, and its level flow is
 * forwarded as Level events until release. Release stops the recorder on the scope, encodes the
 * samples as WAV and sends them to transcribe, ending the event stream with Final or Failed.
 * Cancel stops level forwarding, any pending work and the recorder without emitting a result. Both
 * entry points are synchronized, so their checks and job updates cannot interleave.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow

/**
 * [SpeechSession] that records with [recorder] and transcribes the whole
 * clip with [transcribe] once recording is over.
 *
 * [release] runs stop → convert → bounded transcribe; [cancel] is quiet.
 */
class ProviderSpeech(
    private val recorder: Recorder,
    private val transcribe: suspend (ByteArray) -> String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val timeoutMs: Long = TRANSCRIBE_TIMEOUT_MS,
) : SpeechSession {
    override val live = false

    internal val out = SessionEvents()
    override val events: Flow<SpeechEvent> = out.flow
    private var levels: Job? = null
    private var work: Job? = null
    private var released = false

    init {
        if (!recorder.start()) {
            out.finish(SpeechEvent.Failed(SpeechFailure.MicUnavailable))
        } else {
            levels = scope.launch { recorder.level.collect { out.send(SpeechEvent.Level(it)) } }
        }
    }

    @Synchronized
    override fun release() {
        // Release acts at most once, and not after the session has already finished or been
        // cancelled, so the recorder is stopped only once.
        if (released || out.finished || out.cancelled) return
        released = true
        levels?.cancel()
        work = scope.launch {
            val pcm = recorder.stop()
            // At 16 samples per ms the cutoff is 8,000 samples; a 300 ms clip of 4,800 samples
            // ends with empty text and never reaches transcribe.
            if (pcm.size < MIN_MS * 16) {
                // Too short to transcribe: finish with empty text.
                out.finish(SpeechEvent.Final(""))
                return@launch
            }
            out.send(SpeechEvent.Converting)
            val wav = Wav.encode(pcm)
            val result = withTimeoutOrNull(timeoutMs) {
                try {
                    SpeechEvent.Final(transcribe(wav))
                } catch (e: CancellationException) {
                    // Cancellation and timeout must propagate.
                    throw e
                } catch (e: ModelError) {
                    SpeechEvent.Failed(SpeechFailure.Provider(e))
                } catch (e: Exception) {
                    SpeechEvent.Failed(SpeechFailure.Provider(ModelError.BadResponse(e.message ?: "", e)))
                }
            }
            // A null result means the timeout elapsed, which is reported as a network failure.
            out.finish(result ?: SpeechEvent.Failed(SpeechFailure.Network))
        }
    }

    @Synchronized
    override fun cancel() {
        if (!out.cancel()) return
        levels?.cancel()
        work?.cancel()
        recorder.cancel()
    }

    companion object {
        const val MIN_MS = 500 // shortest clip sent for transcription; 16 samples per ms at 16 kHz
        const val TRANSCRIBE_TIMEOUT_MS = 30_000L
    }
}
