package com.pelberio.mika.task

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Fallback handler for the task's side jobs: a failure there is only logged. */
internal class TaskRunExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Called only for uncaught exceptions from launched coroutines; the failure is logged with its
     * stack trace and not rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.w("MikaTask", "task side job failed", exception)
    }
}
