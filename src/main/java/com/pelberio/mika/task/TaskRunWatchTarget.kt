package com.pelberio.mika.task

import android.os.Process
import kotlinx.coroutines.delay

internal suspend fun TaskRun.watchTarget(side: TaskRun.PhoneSide) {
    side.screen.foregroundApps().collect { top ->
        // Until control has been handed over, tell the audio side which app is in front.
        if (handoverRef?.handedOver != true) {
            side.audio.opened(top.packageName, user = top.userId.copyUser())
        }
        // Pauses 300 ms after each foreground app before the next one is collected.
        delay(300)
    }
}

/** The user of an app copy ("dual app"), or null when it is this phone's own user. */
private fun Int.copyUser(): Int? = takeIf { it != Process.myUid() / PER_USER_RANGE }

/** Android's uids per user (UserHandle.PER_USER_RANGE). */
private const val PER_USER_RANGE = 100_000
