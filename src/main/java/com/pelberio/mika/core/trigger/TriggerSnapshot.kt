package com.pelberio.mika.core.trigger

import kotlinx.serialization.Serializable

/** Timer triggers plus their execution windows. */
@Serializable
data class TriggerSnapshot(val triggers: List<TriggerDefinition>, val windows: List<TriggerWindow>)
