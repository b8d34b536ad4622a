package com.pelberio.mika.task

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
