package com.pelberio.mika.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.IOException
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * [StreamingRecorder] on AudioRecord at 16 kHz mono 16-bit PCM, with the
 * RMS level derived from the same buffer that [stop] hands back.
 * In streaming mode every captured chunk is also offered on [chunks].
 */
class PcmRecorder(
    private val maxMs: Int = 60_000,
    private val streaming: Boolean = false,
) : StreamingRecorder {

    private val lock = Any()
    // Runs the capture loop off the caller's thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var record: AudioRecord? = null
    private var job: Job? = null
    private var pcm = ShortArray(0)
    private var size = 0

    // Bounded so a stalled consumer fails the stream loudly instead of
    // silently dropping audio.
    private val audio = Channel<ShortArray>(capacity = 100)
    override val chunks: ReceiveChannel<ShortArray> = audio

    private val _level = MutableStateFlow(0f)
    override val level: StateFlow<Float> = _level

    @SuppressLint("MissingPermission")
    override fun start(): Boolean = synchronized(lock) {
        // While a capture is running, a second start() returns false and changes nothing.
        if (record != null) return false
        val min = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // Zero or negative means the device rejects this format.
        if (min <= 0) return false
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(min, CHUNK * 8), // ≈0.2 s of headroom
            )
        } catch (e: SecurityException) {
            return false
        } catch (e: IllegalArgumentException) {
            return false
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return false
        }
        try {
            rec.startRecording()
        } catch (e: IllegalStateException) {
            rec.release()
            return false
        }
        // An initialized record may still fail to enter the recording state.
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            rec.release()
            return false
        }
        // At the default 60 000 ms this holds 60 000 × 16 000 / 1 000 = 960 000 samples, allocated
        // up front so the loop never grows it.
        pcm = ShortArray(maxMs * SAMPLE_RATE / 1_000)
        size = 0
        _level.value = 0f
        record = rec
        job = scope.launch { readLoop(rec) }
        return true
    }

    // Reads chunks until the read fails, the buffer is full, the stream
    // overflows, or the scope stops; then frees the record if still owned.
    private fun readLoop(rec: AudioRecord) {
        val chunk = ShortArray(CHUNK)
        while (scope.isActive) {
            val n = rec.read(chunk, 0, chunk.size)
            if (n <= 0) {
                // A mid-stream capture failure completes the stream with an error.
                synchronized(lock) {
                    // The read only fails the stream while this loop still owns the record; a
                    // failure caused by stop() or cancel() releasing it is not reported as an
                    // error.
                    if (streaming && record == rec) {
                        audio.close(IOException("Audio capture failed"))
                    }
                }
                break // disconnected / invalidated
            }
            var sq = 0.0
            for (i in 0 until n) {
                val s = chunk[i].toDouble()
                sq += s * s
            }
            // RMS is scaled so 8 000 reads as full level, e.g. RMS 4 000 → 0.5; anything louder is
            // clamped to 1.
            val rms = (sqrt(sq / n) / 8_000.0).coerceIn(0.0, 1.0).toFloat()
            var done = false
            synchronized(lock) {
                // This return leaves readLoop altogether, so the release and close below are
                // skipped; stop() or cancel() has already cleared record and handles both.
                if (record !== rec) return // stop()/cancel() already owns teardown
                _level.value = rms
                // This clamps the last chunk to the remaining capacity so copyInto never overruns;
                // samples past the cap are dropped.
                val take = minOf(n, pcm.size - size)
                chunk.copyInto(pcm, size, 0, take)
                size += take
                if (streaming) {
                    // Non-blocking under the lock: trySend failing means the
                    // consumer stalled past the buffer — fail the stream
                    // rather than drop audio silently.
                    if (audio.trySend(chunk.copyOf(take)).isFailure) {
                        audio.close(
                            IOException("Audio stream buffer exceeded"),
                        )
                        done = true
                    }
                }
                if (!done) done = size >= pcm.size
            }
            if (done) break // duration cap or stream overflow: stop reading, keep the buffer
        }
        // Release the hardware unless stop()/cancel() already took it.
        synchronized(lock) {
            if (record === rec) {
                release(rec)
                record = null
                _level.value = 0f
            }
        }
        // Streaming: the capture loop ending completes the stream.
        if (streaming) audio.close()
    }

    override fun stop(): ShortArray {
        val rec: AudioRecord?
        val j: Job?
        synchronized(lock) {
            rec = record
            record = null
            if (rec != null) release(rec)
            j = job
            job = null
        }
        // Join outside the lock so the capture loop finishes before the
        // buffer is handed over.
        if (rec != null) runBlocking { j?.join() }
        if (streaming) audio.close() // idempotent with the readLoop close above
        return synchronized(lock) {
            // The result is trimmed to the captured samples. Resetting pcm makes a second stop()
            // return an empty array.
            val out = pcm.copyOf(size)
            pcm = ShortArray(0)
            size = 0
            _level.value = 0f
            out
        }
    }

    override fun cancel() {
        synchronized(lock) {
            val rec = record
            record = null
            if (rec != null) release(rec)
            // The loop ends when it sees record !== rec at its next chunk, leaving pcm untouched.
            job?.cancel()
            job = null
            pcm = ShortArray(0)
            size = 0
            _level.value = 0f
            audio.cancel()
        }
    }

    // Stops and frees the hardware. Callers hold [lock].
    private fun release(rec: AudioRecord) {
        try {
            // stop() throws if the record is not recording; release() still has to run.
            rec.stop()
        } catch (e: IllegalStateException) {
        }
        rec.release()
    }

    private companion object {
        const val CHUNK = 800 // 50 ms of 16 kHz mono — cancel granularity
        const val SAMPLE_RATE = 16_000
    }
}
