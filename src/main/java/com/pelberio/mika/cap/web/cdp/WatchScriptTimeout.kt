package com.pelberio.mika.cap.web.cdp

import com.pelberio.mika.core.cap.web.ScriptRun

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * Ends the script with a timeout once [timeoutMs] have passed. Time spent
 * while [busy] is held, that is while a call is being answered, is not counted.
 */
internal suspend fun watchScriptTimeout(
    timeoutMs: Long,
    busy: Mutex,
    outcome: CompletableDeferred<ScriptRun>,
) {
    var elapsed = 0L
    while (elapsed < timeoutMs) {
        // Time advances in 100 ms ticks, counted only when the lock is free at the tick's end. A
        // 250 ms limit needs three free ticks, or 300 ms.
        delay(100)
        if (!busy.isLocked) elapsed += 100
    }
    outcome.complete(
        ScriptRun.Failed("timeout", "the script did not finish within $timeoutMs ms"),
    )
}
