package com.pelberio.mika.core.agent

/** The source a route replay's notice to the model is given under. */
internal const val REPLAY_SOURCE = "route_replay"

/** Said in the hand-back when the screen could not be read. */
internal const val REPLAY_NO_SCREEN = "The screen could not be read now: read it first, then go on from the step named."

/** Heads the screen read handed back with the replay's progress. */
internal const val REPLAY_SCREEN_HEADER = "The screen now follows: go on from the step named."
