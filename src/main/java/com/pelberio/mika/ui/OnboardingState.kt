package com.pelberio.mika.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * Records that model setup was completed, so first run shows it once and never again.
 *
 * It is a latch, not a copy of model presence.
 */
class OnboardingState(context: Context) {

    /**
     * Uses the application context so this object does not keep an Activity alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True once first-run model setup has been finished. */
    fun modelSetupDone(): Boolean = prefs.getBoolean(MODEL_DONE, false)

    /** Mark first-run model setup done so it is not forced again. */
    fun markModelSetupDone() {
        // apply writes to disk in the background, but later reads through prefs see true at once.
        prefs.edit().putBoolean(MODEL_DONE, true).apply()
    }

    private companion object {
        /**
         * Renaming these keys drops the saved flag, so model setup would be shown again.
         */
        const val PREFS = "onboarding"
        const val MODEL_DONE = "model_setup_done"
    }
}
