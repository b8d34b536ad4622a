/*
 * Runs one streaming speech-recognition session. Construction starts the recorder and either fails
 * at once with MicUnavailable or launches two jobs: one forwards recorder levels and one runs the
 * session. The session connects a socket, sends the initial request and reads the first response.
 * It then reads partial results while sending recorder chunks as paced fixed-size frames. release
 * marks the session as converting and stops the recorder in the background, while cancel tears
 * every job down. Results and failures end the shared SessionEvents through finish, and the
 * session's finally block closes the socket and cancels the level job and the recorder.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout

class DoubaoSpeech(
    private val recorder: StreamingRecorder,
    private val connect: suspend () -> DoubaoSocket,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val connectTimeoutMs: Long = 10_000,
    private val finalTimeoutMs: Long = 10_000,
) : SpeechSession {
    private val out = SessionEvents()
    override val events: Flow<SpeechEvent> = out.flow
    override val live = true
    private var levels: Job? = null
    private var work: Job? = null
    private var stopping: Job? = null
    private var released = false

    init {
        if (!recorder.start()) {
            out.finish(SpeechEvent.Failed(SpeechFailure.MicUnavailable))
        } else {
            levels = scope.launch { recorder.level.collect { out.send(SpeechEvent.Level(it)) } }
            work = scope.launch { runSession() }
        }
    }

    private suspend fun runSession() {
        var socket: DoubaoSocket? = null
        try {
            // The whole session is capped at 75 s. This cap, the connect and first-response
            // timeouts, and the final-result wait all raise TimeoutCancellationException, which is
            // reported as a Network failure.
            withTimeout(75_000) {
                val ready = withTimeout(connectTimeoutMs) { connect() }
                socket = ready
                ready.send(DoubaoProtocol.initial())
                val first = withTimeout(connectTimeoutMs) { DoubaoProtocol.response(ready.incoming.receive()) }
                // Holds the latest recognized text and is updated by the reading coroutine below,
                // so the final result falls back to the last partial.
                var final = first.text.orEmpty()
                if (first.last) {
                    out.finish(SpeechEvent.Final(final)); return@withTimeout
                }
                if (first.text != null) out.send(SpeechEvent.Partial("", final))
                coroutineScope {
                    val reading = async {
                        for (frame in ready.incoming) {
                            val response = DoubaoProtocol.response(frame)
                            response.text?.let {
                                final = it
                                if (!response.last) out.send(SpeechEvent.Partial("", it))
                            }
                            if (response.last) return@async final
                        }
                        // The stream ended without a frame marked last, so this is reported as a
                        // Network failure.
                        throw IOException("ASR closed before final result")
                    }
                    val audio = CompletableDeferred<Unit>()
                    val sending = launch {
                        // Audio goes out in 3200-sample frames, at most one frame every 200 ms
                        val buffer = ShortArray(3200)
                        var nextSend = 0L
                        var filled = 0
                        suspend fun sendAudio(samples: ShortArray, last: Boolean) {
                            // The wait is in nanoseconds and is rounded up to whole milliseconds:
                            // 150_000_001 ns left gives delay(151). The first frame goes out at
                            // once because nextSend starts at 0.
                            val wait = nextSend - System.nanoTime()
                            if (wait > 0L) delay((wait + 999_999) / 1_000_000)
                            ready.send(DoubaoProtocol.audio(samples, last))
                            nextSend = System.nanoTime() + 200_000_000L
                        }
                        for (chunk in recorder.chunks) {
                            var offset = 0
                            while (offset < chunk.size) {
                                // Takes only what fits in the frame. For example, with filled 3000
                                // and a 500-sample chunk, 200 samples complete and send the frame,
                                // and the other 300 start the next one.
                                val count = minOf(buffer.size - filled, chunk.size - offset)
                                val end = offset + count
                                chunk.copyInto(buffer, filled, offset, end)
                                filled += count
                                if (filled == buffer.size) {
                                    // The same buffer is reused after each send, so filled must be
                                    // reset before further copying.
                                    sendAudio(buffer, false)
                                    filled = 0
                                }
                                offset = end
                            }
                        }
                        // Only the filled part is sent as the last frame, so this frame is empty
                        // when the samples ended exactly on a frame boundary.
                        sendAudio(buffer.copyOf(filled), true)
                        audio.complete(Unit)
                    }
                    try {
                        // If the reader gets the last result first, it is used directly. If all
                        // audio is sent first, the final result is awaited for at most
                        // finalTimeoutMs.
                        val result = select { reading.onAwait { it }; audio.onAwait { withTimeout(finalTimeoutMs) { reading.await() } } }
                        out.finish(SpeechEvent.Final(result))
                    } finally { sending.cancelAndJoin() }
                }
            }
        } catch (_: TimeoutCancellationException) { out.finish(SpeechEvent.Failed(SpeechFailure.Network)) } catch (error: CancellationException) { throw error } catch (error: DoubaoProtocol.ServiceError) { out.finish(SpeechEvent.Failed(SpeechFailure.Provider(ModelError.BadResponse("Doubao ASR code ${error.code}")))) } catch (error: ModelError) { out.finish(SpeechEvent.Failed(SpeechFailure.Provider(error))) } catch (_: IOException) { out.finish(SpeechEvent.Failed(SpeechFailure.Network)) } catch (_: Exception) { out.finish(SpeechEvent.Failed(SpeechFailure.Provider(ModelError.BadResponse("Invalid Doubao ASR response")))) } finally { socket?.close(); levels?.cancel(); recorder.cancel() }
    }

    /**
     * The released flag makes Converting go out at most once.
     */
    @Synchronized private fun converting() { if (!released) { released = true; out.send(SpeechEvent.Converting) } }

    /**
     * Does nothing after the session was released, finished or cancelled.
     */
    @Synchronized override fun release() { if (!released && !out.finished && !out.cancelled) { converting(); levels?.cancel(); stopping = scope.launch { recorder.stop() } } }
    /**
     * Returns early when out.cancel() reports false, otherwise it stops the session, level and
     * stop jobs and the recorder.
     */
    @Synchronized override fun cancel() { if (!out.cancel()) return; work?.cancel(); levels?.cancel(); stopping?.cancel(); recorder.cancel() }
}
