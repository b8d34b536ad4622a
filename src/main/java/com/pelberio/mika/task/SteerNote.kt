package com.pelberio.mika.task

import com.pelberio.mika.core.remote.RemoteSteer

/** How far a steer got: sent, taken into the run, or carried to the next turn after the run ended. */
enum class SteerState { Pending, Joined, Next }

/** Whether the run has not taken the steer (yet). */
val SteerState.unconsumed: Boolean get() = this == SteerState.Pending

/**
 * A message the user sent into a running task. [interrupted] and [finished] are the replies the
 * run had given when the steer cut in and when the run took it up.
 */
data class SteerNote(
    val id: String,
    val text: String,
    val state: SteerState,
    val interrupted: String? = null,
    val finished: String? = null,
    val origin: Origin = Origin.Intent,
    val capsule: Boolean = false,
) {
    /** Where the steer came from: a start intent from the app, or a remote (MCP) client. */
    enum class Origin { Intent, Remote }
}

/** The steers remote clients sent; in the [final] record, a steer never taken reads as dropped. */
fun List<SteerNote>.remoteSteers(final: Boolean = false): List<RemoteSteer> =
    filter { it.origin == SteerNote.Origin.Remote }.map {
        RemoteSteer(it.id, if (final && it.state.unconsumed) "dropped" else it.state.name.lowercase())
    }
