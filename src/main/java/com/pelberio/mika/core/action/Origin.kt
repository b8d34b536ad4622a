package com.pelberio.mika.core.action

/** Where a run keeps the screens its actions bring back. */
enum class Frames {
    /** Handed to the caller with the outcome. */
    Caller,

    /** Saved on the run's record when the screen changed. */
    WhenChanged,

    /** Not kept. */
    None,
}

/**
 * How the calls of one origin go through the executor: [source] names them on the record; [recordsRefusal]
 * records a refused call as a result; [stopOnGuardWarning] refuses on any guard warning; [gatedByCaller]:
 * the caller already holds the screen gate; [actionCapMs] caps a call's run time; [isolatedReads]: page
 * reads of one call's sub-actions are counted together; [frames]: where screens go; [routeTargets]: an
 * action's target is recorded for routes; [refusals]: a refusal tells the model what to do next.
 */
class OriginPolicy(
    val source: String,
    val recordsRefusal: Boolean,
    val frames: Frames,
    val routeTargets: Boolean,
    val stopOnGuardWarning: Boolean = false,
    val gatedByCaller: Boolean = false,
    val actionCapMs: Long? = null,
    val isolatedReads: Boolean = false,
    val refusals: Boolean = true,
)

/** Who made a call, at which step of the run. */
sealed class Origin(val step: Int, val policy: OriginPolicy) {
    /** A call the model made on its own: the model reads its result, the screen and any guard warning with it. */
    class Model(step: Int) : Origin(step, OriginPolicy("model", recordsRefusal = true, frames = Frames.Caller,
        routeTargets = true))

    /** A step of a do_steps batch: it runs unwatched, so any guard warning stops it. */
    class Batch(step: Int) : Origin(step, OriginPolicy("batch", recordsRefusal = true, frames = Frames.WhenChanged,
        routeTargets = true, stopOnGuardWarning = true))

    /** A sub-action of a composite tool, inside the call that holds the gate. */
    class Script(step: Int) : Origin(step, OriginPolicy("script", recordsRefusal = false, frames = Frames.None,
        routeTargets = false, gatedByCaller = true, isolatedReads = true))

    /** A step of a replayed route: no model reads the refusal, and a call may not hang the replay. */
    data object Replay : Origin(0, OriginPolicy("replay", recordsRefusal = true, frames = Frames.WhenChanged,
        routeTargets = true, stopOnGuardWarning = true, actionCapMs = 30_000, refusals = false))
}
