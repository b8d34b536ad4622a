package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState

/** A remote task as the interface sees it: identity plus current state. */
data class RemoteTask(
    val id: String,
    val conversation: String,
    val goal: String,
    val createdAtMs: Long,
    val state: TaskState?,
    val steers: List<RemoteSteer> = emptyList(),
)
