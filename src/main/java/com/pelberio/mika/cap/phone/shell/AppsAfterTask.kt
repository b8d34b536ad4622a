package com.pelberio.mika.cap.phone.shell

object AppsAfterTask {

    const val PLAYER_STATE_STARTED = 2

    enum class Why(val wire: String) {
        Marked("marked"),
        Playing("playing"),
        PlaybackUnknown("playback_unknown"),
        Default("default"),
        Own("mika"),
        NotApp("not_app"),
        MoveUnsupported("move_not_supported"),
        StillInFront("still_in_front"),
    }

    data class Task(
        val id: Int,
        val keys: List<String>,
        val standard: Boolean,
        val own: Boolean,
        val playing: Boolean?,  // null = playback unknown
        val muted: Boolean = false,
    )

    data class Fate(val task: Task, val keep: Boolean, val why: Why) {
        /**
         * Empty when the task has no keys.
         */
        val key get() = task.keys.firstOrNull().orEmpty()
    }

    // Storage key: pure package when the owner is me or negative; else the
    // package qualified with its user.
    fun keyOf(packageName: String, userId: Int, myUser: Int): String? =
        AppAudioKey.of(packageName, userId.takeIf { it != myUser && it >= 0 })

    // Stored/API keys -> canonical single form (drops my-user suffixes, dedups).
    fun normalize(keys: Array<String>?, myUser: Int): Set<String> =
        (keys ?: emptyArray()).mapNotNull {
            AppAudioKey.parse(it)?.let { (pkg, uid) ->
                AppAudioKey.of(pkg, uid?.takeIf { x -> x != myUser })
            }
        }.toSet()

    // Own and non-standard tasks are never kept; an explicit close list wins
    // over keep, then live playback, then unknown playback of a muted task,
    // then the default.
    fun decide(tasks: List<Task>, keep: Set<String>, close: Set<String>): List<Fate> =
        tasks.map { t ->
            when {
                t.own                                              -> Fate(t, false, Why.Own)
                !t.standard                                        -> Fate(t, false, Why.NotApp)
                // Close is tested before keep, so a key present in both sets closes the task.
                t.keys.any { it in close }                         -> Fate(t, false, Why.Marked)
                t.keys.any { it in keep }                          -> Fate(t, true,  Why.Marked)
                t.playing == true                                  -> Fate(t, false, Why.Playing)
                // Unknown playback of an unmuted task falls through to the default keep.
                t.playing == null && t.muted                       -> Fate(t, false, Why.PlaybackUnknown)
                else                                               -> Fate(t, true,  Why.Default)
            }
        }

    // A kept, unmarked task that is playing now is re-decided as Playing.
    fun recheck(fate: Fate, playingNow: Boolean?): Fate =
        if (fate.keep && fate.why != Why.Marked && playingNow == true)
            /**
             * Marked fates are left alone, so an explicit keep survives later playback.
             */
            fate.copy(keep = false, why = Why.Playing) else fate

    // uids with a started player in `dumpsys audio` playback configs; null when
    // the section is absent.
    fun playingUids(dumpsys: String): Set<Int>? {
        // Null means the section is missing, which callers can tell apart from an empty set
        // meaning no started players.
        if (!dumpsys.contains(PLAYBACK_SECTION)) return null
        return dumpsys.lineSequence()
            .filter { it.contains("AudioPlaybackConfiguration") }
            .mapNotNull { PLAYER.find(it) }
            .filter { it.groupValues[2] == "started" }
            .mapNotNull { it.groupValues[1].toIntOrNull()?.takeIf { u -> u >= 0 } }
            .toSet()
    }

    private const val PLAYBACK_SECTION = "PlaybackActivityMonitor"

    /**
     * Group 1 is the uid, group 2 the state word; negative uids match here but are dropped later.
     */
    private val PLAYER = Regex("""u/pid:(-?\d+)/-?\d+\s+state:(\w+)""")

    const val KEY_KEPT = "kept"
    const val KEY_CLOSED = "closed"
    const val KEY_NOTE = "note"

    const val NOTE_MOVE_UNSUPPORTED = "move not supported"
    const val NOTE_PLAYBACK_UNKNOWN = "playback unknown"
    const val NOTE_STILL_IN_FRONT = "still visible on main, closed"
    const val NOTE_LEFT_HIDDEN = "left hidden on main"
    const val NOTE_SETTLE_UNKNOWN = "behind check unavailable"

    // "key:why" — the reason is read back after the last colon.
    fun closedEntry(f: Fate): String = "${f.key}:${f.why.wire}"

    // Summary: counts per reason; `note` is appended as a global note,
    // separate from per-task reasons.
    fun diagnosticsLine(kept: Int, closed: List<String>, note: String?): String {
        // With nothing kept or closed the note goes in parentheses: "none (playback unknown)".
        if (kept == 0 && closed.isEmpty()) return "none" + (note?.let { " ($it)" } ?: "")
        // Reads after the last colon, so a key containing colons still yields its reason:
        // "a:playing", "b:marked", "c:playing" with kept 2 gives "kept 2, closed 3 (marked 1,
        // playing 2)".
        val reasons = closed.map { it.substringAfterLast(':') }
            .groupingBy { it }.eachCount()
            .entries.sortedBy { it.key }
            .joinToString(", ") { "${it.key.replace('_', ' ')} ${it.value}" }
        return listOfNotNull(
            if (kept > 0) "kept $kept" else null,
            if (closed.isNotEmpty()) "closed ${closed.size}" +
                (if (reasons.isEmpty()) "" else " ($reasons)") else null,
        ).joinToString(", ") + (note?.let { "; $it" } ?: "")
    }
}
