package com.pelberio.mika.settings

/** A user's context window and compaction trigger for one model; null = the default. */
data class ModelContextSettings(
    val windowTokens: Int? = null,
    val triggerTokens: Int? = null,
) {
    data class Limits(val window: Int, val trigger: Int)

    /** Positive values, and a trigger below the window in effect for [contextTokens]. */
    fun validFor(contextTokens: Int): Boolean {
        if (windowTokens != null && windowTokens <= 0) return false
        if (triggerTokens != null && triggerTokens <= 0) return false
        return triggerTokens == null || triggerTokens == limits(contextTokens).trigger
    }

    /** The window and trigger in effect; a trigger not below the window falls back to the default. */
    fun limits(modelWindow: Int): Limits {
        val window = windowTokens ?: modelWindow
        val trigger = triggerTokens?.takeIf { it < window } ?: (window.toLong() * 4 / 5).toInt()
        return Limits(window, trigger)
    }
}
