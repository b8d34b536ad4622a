package com.pelberio.mika.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.Flow

/**
 * One system-recognizer listen. It drives the platform [SpeechRecognizer] and
 * runs every decision through [SystemSpeech] and [Restarts].
 *
 * It opens on-device when asked, falling back to the network engine when the
 * on-device one lacks the language and nothing has been heard yet.
 *
 * Release ends the listen after at most [FINAL_WAIT_MS]: once released, an
 * engine that never answers must not be able to hang the caller.
 */
internal class SystemSpeechSession(
  context: Context,
  private val onDevice: Boolean,
  private val languageTag: String,
  private val onNoResponse: () -> Unit = {},
  /** Tell the caller which engine answered, once an answer arrives. Called on
   * main, at most once, with the flattened component of the answering engine;
   * null for the on-device engine or the platform default. */
  private val onAnswered: (String?) -> Unit = {},
  /** Flattened components to try in order for the network path. `[null]`
   * keeps the platform default. */
  private val attempts: List<String?> = listOf(null),
) : SpeechSession {

  private val context = context.applicationContext
  private val main = Handler(Looper.getMainLooper())
  private val out = SessionEvents()
  private val segments = Segments()
  override val events: Flow<SpeechEvent> = out.flow
  override val live = true

  private var recognizer: SpeechRecognizer? = null
  private var holding = true
  private var privateEngine = false
  private var attempt = 0
  private var answered = false
  private var reported = false
  private var notedSilent = false
  private val restarts = Restarts()

  /** Set while a re-listen is scheduled but has not run yet, so release can
   * finish from the text already in hand instead of trusting the recognizer. */
  private var restartPending = false

  override fun release() = onMain {
    // Repeat releases, or a release after finish or cancel, do nothing.
    if (!holding || done()) return@onMain
    holding = false
    // A re-listen is pending: there is no capture to stop, so finish now.
    if (restartPending) {
      finish(SpeechEvent.Final(segments.full()))
      return@onMain
    }
    try {
      recognizer?.stopListening()   // result arrives on the deferred-release path
    } finally {
      // Re-armed even if stopListening throws: release must not leave the call
      // pending forever on an exception. finish() cancels this.
      if (!done()) main.postDelayed(timeout, FINAL_WAIT_MS)
    }
  }

  override fun cancel() {
    // out.cancel() reports false once the session has already ended, so the engine is cancelled
    // and torn down at most once.
    if (!out.cancel()) return
    onMain { recognizer?.cancel(); teardown() }
  }

  private fun done() = out.finished || out.cancelled

  /** Start one attempt, on-device first when [preferOnDevice] is set and the
   * platform supports it, otherwise on the component of the current attempt. */
  private fun open(preferOnDevice: Boolean) {
    // A session that has already finished or been cancelled never reopens an engine.
    if (done()) return
    teardown()
    val local = if (preferOnDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(context) }.getOrNull()
    else null
    // True only when the on-device engine was created; a failed on-device create falls through to
    // the network engine.
    privateEngine = local != null
    // Component resolved from the current attempt; null keeps the platform default.
    val component = attempts.getOrNull(attempt)?.let { ComponentName.unflattenFromString(it) }
    val created = local
      ?: runCatching { SpeechRecognizer.createSpeechRecognizer(context, component) }.getOrNull()
    if (created == null) {
      // No engine at all, neither on-device nor the resolved component.
      finish(SpeechEvent.Failed(SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemGone)))
      return
    }
    recognizer = created
    // Cleared on re-open so the silence window judges this attempt on its own.
    answered = false
    recognizer!!.setRecognitionListener(listener)
    listen()
  }

  private fun listen() {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
      putExtra("calling_package", context.packageName)
      // Only asked of a network engine when on-device was wanted.
      if (!privateEngine && onDevice) putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
    }
    // Removed first so exactly one silence window is pending per capture, even when listen() runs
    // again.
    main.removeCallbacks(silence)
    main.postDelayed(silence, NO_RESPONSE_MS)
    try {
      recognizer?.startListening(intent)
    } catch (e: RuntimeException) {
      // An engine that throws on start is treated as the mic being unavailable.
      finish(SpeechEvent.Failed(SpeechFailure.MicUnavailable))
    }
  }

  private fun finish(e: SpeechEvent) {
    // The release timer is removed before the event goes out, so it cannot conclude a second time.
    main.removeCallbacks(timeout)
    out.finish(e)
    teardown()
  }

  /** A capture window ended empty: [Restarts] decides whether to listen again
   * after a pause or to give up with the text in hand. */
  private fun emptySegment() {
    when (val d = restarts.onEmpty(SystemClock.elapsedRealtime())) {
      is Restarts.Decision.Restart -> { restartPending = true; main.postDelayed(restart, d.delayMs) }
      Restarts.Decision.GiveUp -> finish(SpeechEvent.Final(segments.full()))
    }
  }

  /** Posted, not called inline: start/stop/cancel are not legal from inside a
   * RecognitionListener callback and silently leave the engine listening. */
  private val restart = Runnable {
    restartPending = false
    if (done()) return@Runnable
    // Released while waiting to come back: conclude as a release instead of
    // starting a fresh capture.
    if (holding) listen() else concludeRelease()
  }

  private val silence = Runnable {
    if (done()) return@Runnable
    // Nothing heard in this window -- a distinct outcome from a confident-empty
    // transcript, and the only way to catch an engine that never answers.
    if (!answered && holding && attempt + 1 < attempts.size) { attempt++; open(preferOnDevice = false); return@Runnable }
    val outcome = SystemSpeech.afterSilence(answered = answered)
    if (outcome is SystemSpeech.Outcome.Fail) noteSilent()
    when (outcome) {
      SystemSpeech.Outcome.Finish -> finish(SpeechEvent.Final(segments.full()))
      is SystemSpeech.Outcome.Fail -> finish(SpeechEvent.Failed(outcome.why))
      SystemSpeech.Outcome.Retry -> finish(SpeechEvent.Final(segments.full()))  // not producible here
    }
  }

  private val timeout = Runnable { concludeRelease() }

  /** An engine that does not answer after release must not hang the caller. */
  private fun concludeRelease() {
    if (done()) return
    val outcome = SystemSpeech.afterReleaseWait(answered = answered)
    if (outcome is SystemSpeech.Outcome.Fail) noteSilent()
    when (outcome) {
      SystemSpeech.Outcome.Finish -> finish(SpeechEvent.Final(segments.full()))
      is SystemSpeech.Outcome.Fail -> finish(SpeechEvent.Failed(outcome.why))
      SystemSpeech.Outcome.Retry -> finish(SpeechEvent.Final(segments.full()))
    }
  }

  private val listener = object : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) = heard()
    override fun onBeginningOfSpeech() = heard()
    override fun onBufferReceived(buffer: ByteArray?) = heard()
    override fun onEndOfSpeech() = heard()
    override fun onEvent(eventType: Int, params: Bundle?) = heard()

    override fun onRmsChanged(rmsdB: Float) {
      heard()
      if (done()) return
      // Maps the engine's dB level onto 0..1: -2 dB or lower gives 0, 4 dB gives 0.5, 10 dB or
      // higher gives 1.
      out.send(SpeechEvent.Level(((rmsdB + 2f) / 12f).coerceIn(0f, 1f)))
    }

    override fun onPartialResults(partialResults: Bundle?) {
      heard()
      if (done()) return
      val text = firstText(partialResults)
      // Blank partials are dropped so they neither count as speech nor clear the text on display.
      if (text.isBlank()) return
      restarts.onSpeech()
      // Replaces the partial below everything already finalized, so one session
      // shows the whole utterance rather than only its last breath.
      out.send(Segments.split(segments.partial(text)))
    }

    override fun onResults(results: Bundle?) {
      heard()
      if (done()) return
      val text = firstText(results)
      segments.segmentDone(text)
      // Quiet is not finishing: keep listening until release says otherwise.
      if (!holding) { finish(SpeechEvent.Final(segments.full())); return }
      if (text.isBlank()) { emptySegment(); return }
      restarts.onSpeech()
      out.send(Segments.split(segments.full()))
      // Marked pending before posting so a release in the gap finishes from this text instead of
      // stopping a capture that is not running.
      restartPending = true
      main.post(restart)
    }

    override fun onError(error: Int) {
      // An error racing teardown() (recognizer already null) or a session
      // already done must not re-enter the state machine.
      if (recognizer == null || done()) return
      heard()
      // Checked again because heard() may invoke the caller's onAnswered, which can cancel the
      // session and tear it down inline on main.
      if (recognizer == null || done()) return
      // The on-device engine lacks the language and nothing has been heard yet:
      // retry once on the network engine.
      if (privateEngine && SystemSpeech.languageMissing(error) && segments.full().isEmpty()) {
        open(preferOnDevice = false)
        // Already released: stop the fallback capture at once and give it the
        // same release wait as any other capture.
        if (!holding && !done()) {
          recognizer?.stopListening()
          main.postDelayed(timeout, FINAL_WAIT_MS)
        }
        return
      }
      when (val o = SystemSpeech.afterError(error, holding, segments.full().isNotEmpty())) {
        SystemSpeech.Outcome.Retry -> emptySegment()
        SystemSpeech.Outcome.Finish -> finish(SpeechEvent.Final(segments.full()))
        is SystemSpeech.Outcome.Fail -> finish(SpeechEvent.Failed(o.why))
      }
    }
  }

  init {
    // On-device is tried only when the first attempt is the platform default; a named component
    // always starts on that component.
    onMain { open(preferOnDevice = onDevice && attempts.firstOrNull() == null) }
  }

  private fun firstText(results: Bundle?): String =
    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

  // Any callback counts as an answer and cancels the silence window; reported is never reset, so
  // onAnswered fires at most once per session.
  private fun heard() { answered = true; main.removeCallbacks(silence)
    if (!reported) { reported = true
      // The on-device engine has no component to report.
      onAnswered(if (privateEngine) null else attempts.getOrNull(attempt)) } }

  // onNoResponse fires at most once, however many silent outcomes occur.
  private fun noteSilent() { if (!notedSilent) { notedSilent = true; onNoResponse() } }

  private fun teardown() {
    main.removeCallbacks(timeout); main.removeCallbacks(silence); main.removeCallbacks(restart)
    restartPending = false
    // Nulled before destroy so an onError that arrives during or after teardown sees no recognizer
    // and returns early.
    val r = recognizer; recognizer = null; privateEngine = false
    runCatching { r?.destroy() }
  }

  private fun onMain(block: () -> Unit) {
    // Off main the block is posted, so release() and cancel() can return before their effect has
    // happened.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
  }

  companion object {
    /** How long release waits on an engine that has not delivered its result. */
    const val FINAL_WAIT_MS = 2_000L

    /** How long a capture may go without any callback before it counts as silent. */
    const val NO_RESPONSE_MS = 3_000L
  }
}
