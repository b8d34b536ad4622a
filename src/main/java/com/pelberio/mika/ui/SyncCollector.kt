package com.pelberio.mika.ui

import kotlinx.coroutines.flow.FlowCollector

/** Re-syncs the view model on every emission. */
private class SyncCollector<T>(private val model: ModelSetupViewModel) : FlowCollector<T> {
    /**
     * The emitted value is ignored, so every emission triggers a full sync.
     */
    override suspend fun emit(value: T) = model.sync()
}
