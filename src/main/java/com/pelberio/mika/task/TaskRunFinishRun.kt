package com.pelberio.mika.task

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.uistate.AfterTaskMarks
import com.pelberio.mika.core.usage.RunUsageTally
import com.pelberio.mika.record.RunHandle
import com.pelberio.mika.record.RunStore

/**
 * finish — tear-down at the end of a run: after-task app handling on the phone side, the run
 * record's last events and close, mute restore, recovery release, watcher close, and finally
 * the run's resources, which are closed whatever happens before.
 */
internal suspend fun TaskRun.finishRun(
    phone: TaskRun.PhoneSide?,
    record: RunHandle?,
    mute: AudioMute?,
    watcher: DeviceStateWatcher?,
    resources: ResourceScope,
    afterTask: AfterTaskMarks?,
    tally: RunUsageTally,
    runStore: RunStore?,
) {
    // Resources close in the outer finally, so they are released even when any step above throws.
    try {
        // Skipped when the phone shell has died.
        var afterOutcome: AppsAfterTaskEnd.Outcome? = null
        // With no phone side, a dead shell or no current display, afterOutcome stays null and no
        // apps_after_task event is written.
        if (phone != null && !shellDied) {
            val adapter = phone.display.current
            if (adapter != null) {
                afterOutcome = AppsAfterTaskEnd.finish(
                    phone.shell, adapter.displayId, afterTask,
                )
            }
        }
        if (record != null) {
            if (afterOutcome != null) {
                record.event(
                    RunEvent.State(
                        System.currentTimeMillis(), "apps_after_task", afterOutcome.detail,
                    ),
                )
            }
            // one usage row per run.
            record.event(tally.event(System.currentTimeMillis()))
            record.close()
        }
        // Recovery is released even if restoring mute throws, though the watcher close below is
        // then skipped.
        try {
            mute?.restoreAll()
        } finally {
            recovery.endRun(key)
        }
        watcher?.close()
    } finally {
        resources.close()
    }
}
