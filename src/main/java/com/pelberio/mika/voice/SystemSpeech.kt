package com.pelberio.mika.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.speech.SpeechRecognizer
import com.pelberio.mika.i18n.AppLanguage
import java.util.Locale

object SystemSpeech {
    const val MAX_ATTEMPTS = 3

    private const val ERROR_TOO_MANY_REQUESTS = 10
    private const val ERROR_SERVER_DISCONNECTED = 11
    private const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
    private const val ERROR_LANGUAGE_UNAVAILABLE = 13

    /**
     * On-device recognition is only checked on API 31 (S) and later; any exception from either
     * check counts as unavailable. The system counts as available if either kind of recognition
     * is.
     */
    fun capability(context: Context, silent: Boolean = false): SystemCapability {
        val onDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }
                .getOrDefault(false)
        return SystemCapability(
            available = runCatching { SpeechRecognizer.isRecognitionAvailable(context) }
                .getOrDefault(false) || onDevice,
            onDevice = onDevice,
            silent = silent,
        )
    }

    /**
     * A null result means "heard nothing", not a failure, so afterError retries it while the mic
     * is held. Any code not listed, including the language codes, is treated as the system engine
     * being gone.
     */
    fun failureOf(code: Int): SpeechFailure? = when (code) {
        SpeechRecognizer.ERROR_AUDIO -> SpeechFailure.AudioError
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
        SpeechRecognizer.ERROR_NO_MATCH,
        -> null
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
        ERROR_TOO_MANY_REQUESTS,
        -> SpeechFailure.Busy
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> SpeechFailure.NoPermission
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER,
        ERROR_SERVER_DISCONNECTED,
        -> SpeechFailure.Network
        SpeechRecognizer.ERROR_CLIENT ->
            SpeechFailure.MicUnavailable
        else -> SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemGone)
    }

    /**
     * What to do when the engine reports an error. Errors without a failure
     * retry while the mic is held; failures surface unless something was
     * heard. A client error after the mic was released just ends the turn.
     */
    fun afterError(code: Int, holding: Boolean, heard: Boolean): Outcome {
        val failure = failureOf(code)
        return when {
            // Null failure and not holding falls through to Finish, so silence after release never
            // retries.
            failure == null && holding -> Outcome.Retry
            failure != null && !heard ->
                if (!holding && code == SpeechRecognizer.ERROR_CLIENT) Outcome.Finish else Outcome.Fail(failure)
            // Something was heard, or nothing went wrong: end the turn.
            else -> Outcome.Finish
        }
    }

    /**
     * The engine heard nothing: finish if it [answered], otherwise report that
     * the system engine did not respond.
     */
    fun afterSilence(answered: Boolean): Outcome = when {
        answered -> Outcome.Finish
        else -> Outcome.Fail(SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemNoResponse))
    }

    /**
     * The mic was released and the engine was waited on: same as [afterSilence].
     */
    fun afterReleaseWait(answered: Boolean): Outcome = when {
        answered -> Outcome.Finish
        else -> Outcome.Fail(SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemNoResponse))
    }

    /**
     * Any exception while querying the package manager yields an empty list, which attempts turns
     * into just the system default.
     */
    fun services(context: Context): List<RecognizerService> = runCatching {
        context.packageManager
            .queryIntentServices(Intent("android.speech.RecognitionService"), 0)
            .map {
                RecognizerService(
                    component = ComponentName(
                        it.serviceInfo.packageName,
                        it.serviceInfo.name,
                    ).flattenToShortString(),
                    open = it.serviceInfo.exported,
                    permission = it.serviceInfo.permission,
                )
            }
    }.getOrDefault(emptyList())

    /**
     * The services to try, in order: [remembered] first if it is still
     * installed, then the system default (null), then, when there are several
     * services, the others with open ones before closed ones. At most
     * [MAX_ATTEMPTS] entries.
     */
    fun attempts(services: List<RecognizerService>, remembered: String?): List<String?> {
        // The remembered service is ignored if it no longer appears among the installed services.
        val pinned = remembered?.takeIf { c -> services.any { it.component == c } }
        val rest = if (services.size < 2) {
            emptyList()
        } else {
            // sortedBy is stable, so open services come first and each group keeps its query
            // order.
            services.filter { it.component != pinned }.sortedBy { !it.open }.map { it.component }
        }
        // For services [A open, B closed, C open] with B remembered, this gives [B, null, A].
        return (listOfNotNull(pinned) + listOf(null) + rest).take(MAX_ATTEMPTS)
    }

    /**
     * The language tag the engine is asked for. Follows the app language;
     * when that matches the system language (never for Chinese), the
     * system's region is kept.
     */
    fun speechTag(language: AppLanguage, system: Locale = Locale.getDefault()): String = when (language) {
        AppLanguage.System -> languageRegion(system)
        else -> when {
            // Chinese always takes the app's own tag, so the system region is never used for it.
            // speechTag must be non-null for every language other than System.
            language.language == "zh" -> language.speechTag!!
            AppLanguage.modernCode(system.language) == language.language -> languageRegion(system)
            else -> language.speechTag!!
        }
    }

    /**
     * IETF tag with the locale's language and region only.
     */
    private fun languageRegion(locale: Locale): String =
        Locale.Builder()
            .setLanguage(locale.language)
            .setRegion(locale.country)
            .build()
            .toLanguageTag()

    /**
     * ISO 639 language of an IETF tag.
     */
    fun isoCode(tag: String): String = Locale.forLanguageTag(tag).language

    internal fun languageMissing(code: Int): Boolean =
        code == ERROR_LANGUAGE_NOT_SUPPORTED || code == ERROR_LANGUAGE_UNAVAILABLE

    sealed interface Outcome {
        data object Retry : Outcome
        data object Finish : Outcome
        data class Fail(val why: SpeechFailure) : Outcome
    }
}
