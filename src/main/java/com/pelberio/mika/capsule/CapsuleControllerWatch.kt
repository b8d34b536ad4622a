/*
 * Extension functions keep a CapsuleController in step with live streams: the keyboard's top edge
 * for placement, and a task run's frames for the preview.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.task.TaskRun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

/** Follows the keyboard's top edge and re-places the capsule on every change. */
internal suspend fun CapsuleController.watchIme(service: ScreenAccessibility) = service.overlays().imeTop().collect {
    imeTop = it
    place()
}

internal suspend fun CapsuleController.watchPreview(run: TaskRun) = coroutineScope {
    // The chain below filters out nulls, so this child clears the preview as soon as the run's
    // frames go null.
    launch { run.frames.collect { if (it == null) setPreview(null) } }
    // Frames are processed on Dispatchers.Default. Rechecking frames.value drops a frame that
    // finishes after the run was cleared.
    run.frames.filterNotNull().previewFrames(dedupe = ::sameFrame)
        .flowOn(Dispatchers.Default)
        .collect { setPreview(if (run.frames.value == null) null else it) }
}
