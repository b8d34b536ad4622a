package com.pelberio.mika.task

import android.content.Context
import android.content.SharedPreferences

/**
 * The sound modes runs saved before muting apps, kept on disk per run: what a run could not give
 * back, or a dead process left muted, is restored at a later connection to the phone.
 */
class PhoneRecovery(private val prefs: SharedPreferences) {
    /** Where run [key] keeps the modes of the apps it mutes. */
    fun marks(key: String): MarkerStore {
        prefs.edit().putStringSet(RUNS, runs() + key).commit()
        return PrefsMarker(prefs, key)
    }

    /** Run [key] has ended; it stays on record only while some of its apps are still muted. */
    fun endRun(key: String) {
        if (PrefsMarker(prefs, key).load().isNullOrEmpty()) prefs.edit().putStringSet(RUNS, runs() - key).commit()
    }

    /** Restores through [port] the sound of apps left muted by runs other than the [live] ones. */
    fun restoreLeft(port: AudioPort, live: Set<String>) {
        for (key in runs() - live) {
            AudioMute(port, PrefsMarker(prefs, key)).restoreAll()
            endRun(key)
        }
    }

    private fun runs(): Set<String> = prefs.getStringSet(RUNS, null).orEmpty()

    companion object {
        private const val RUNS = "runs"

        fun of(context: Context) = PhoneRecovery(context.getSharedPreferences("phone_recovery", Context.MODE_PRIVATE))
    }
}
