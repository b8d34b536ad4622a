package com.pelberio.mika.task

import android.graphics.Bitmap
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.takeover.Takeover
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * What the task service publishes to the app (held by MikaApp, so it outlives the service): the
 * runs, their conversations, the state of the run on show and its agent-screen frames.
 */
class TaskCenterState {
    internal val _runs = MutableStateFlow<List<TaskRun>>(emptyList())
    val runs: StateFlow<List<TaskRun>> = _runs.asStateFlow()

    internal val _activeConversations = MutableStateFlow<List<String>>(emptyList())
    val activeConversations: StateFlow<List<String>> = _activeConversations.asStateFlow()

    internal val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** The conversation of the latest start. */
    internal val _conversationId = MutableStateFlow<String?>(null)

    internal val _state = MutableStateFlow<TaskState>(TaskState.Idle)
    val state: StateFlow<TaskState> = _state.asStateFlow()

    /** Run ids whose stop summary is being written. */
    internal val _summarizing = MutableStateFlow<Set<String>>(emptySet())
    val summarizing: StateFlow<Set<String>> = _summarizing.asStateFlow()

    internal val _parallelLimit = MutableStateFlow(ParallelLimit(1, null))
    val parallelLimit: StateFlow<ParallelLimit> = _parallelLimit.asStateFlow()

    /** The run that ended last, and the last one that ended in each conversation, set as its end state is shown. */
    internal val _endedRunId = MutableStateFlow<String?>(null)
    val endedRunId: StateFlow<String?> = _endedRunId.asStateFlow()
    internal val _endedRunIds = MutableStateFlow<Map<String, String>>(emptyMap())
    val endedRunIds: StateFlow<Map<String, String>> = _endedRunIds.asStateFlow()

    /** What learning noted after the latest run of each conversation. */
    internal val _runNotes = MutableStateFlow<Map<String, RunNotes>>(emptyMap())
    val runNotes: StateFlow<Map<String, RunNotes>> = _runNotes.asStateFlow()

    /** Set once a second agent display could not be made; parallel runs are then held at one. */
    @Volatile var secondDisplayFailed = false

    private val shown = MutableStateFlow<TaskRun?>(null)

    /** The run whose state the app shows and whose controls act by default. */
    var shownRun: TaskRun?
        get() = shown.value
        set(value) { shown.value = value }

    /** The frames of the shown run's agent screen (or web tab), for the picture-in-picture window. */
    val frames: StateFlow<Bitmap?> = ofShown(null) { it.frames }

    /** Whether the shown run works on a web tab, which the picture-in-picture window then shows. */
    val webScreenOpen: StateFlow<Boolean> = ofShown(false) { it._webOpen }

    /** The shown run's steers and what it did so far, for the chat. */
    val steers: StateFlow<List<SteerNote>> = ofShown(emptyList()) { it.steers }
    val activities: StateFlow<List<RunEvent.Activity>> = ofShown(emptyList()) { it.activities }
    val sharedFiles: StateFlow<List<SharedFile>> = ofShown(emptyList()) { it.sharedFiles }

    /** The shown run's conversation and state. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val shownTask: StateFlow<Pair<String, TaskState>?> = shown.flatMapLatest { r -> r?.state?.map { r.conversationId to it } ?: flowOf(null) }
        .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.Eagerly, null)

    /** The takeover stage of the shown run. */
    val takeoverStage: StateFlow<Takeover.Stage> = ofShown(Takeover.Stage.None) { it.takeoverStage }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> ofShown(none: T, of: (TaskRun) -> StateFlow<T>): StateFlow<T> =
        shown.flatMapLatest { it?.let(of) ?: flowOf(none) }
            .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.Eagerly, none)
}
