package com.pelberio.mika.task

/**
 * Owns the persisted saved-mode map: an entry exists while an app is muted here. mute() saves the
 * pre-mute mode only when no entry exists (so a repeated mute keeps the very original), and
 * apply-then-delete makes replaying a restore harmless.
 */
class AudioMute(
    private val port: AudioPort,
    private val store: MarkerStore,
) {
    @Synchronized
    fun mute(packageName: String): Boolean {
        val saved = store.load().orEmpty()
        if (packageName !in saved) {
            // If the live mode is unknown, nothing is saved and nothing is muted.
            val live = port.mode(packageName) ?: return false
            // The original mode is persisted before muting, so it stays on record even if the mute
            // fails.
            store.save(saved + (packageName to live))
        }
        return port.mute(packageName)
    }

    @Synchronized
    fun restore(packageName: String): Boolean {
        val saved = store.load().orEmpty()
        if (packageName !in saved) return true // idempotent: nothing to undo
        // A null saved mode falls back to "default". When setMode fails, the entry is kept so a
        // later restore can retry.
        if (!port.setMode(packageName, saved[packageName] ?: "default")) return false
        val rest = saved - packageName
        if (rest.isEmpty()) {
            store.clear()
        } else {
            store.save(rest)
        }
        return true
    }

    /** Replays every saved entry; whatever fails is kept for the next attempt. */
    @Synchronized
    fun restoreAll(): Boolean {
        val saved = store.load() ?: return true
        val failed =
            buildMap {
                saved.forEach { (pkg, mode) ->
                    if (!port.setMode(pkg, mode ?: "default")) put(pkg, mode)
                }
            }
        if (failed.isEmpty()) {
            store.clear()
        } else {
            store.save(failed)
        }
        return failed.isEmpty()
    }
}
