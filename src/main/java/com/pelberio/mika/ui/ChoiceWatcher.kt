package com.pelberio.mika.ui

import com.pelberio.mika.voice.SpeechSettings

/** Collects speech choice changes for as long as it runs. */
private class ChoiceWatcher(
    private val settings: SpeechSettings,
    private val model: ModelSetupViewModel,
) {
    /**
     * collect suspends until the flow completes or the calling coroutine is cancelled.
     */
    suspend fun run() { settings.choice.collect(ChoiceCollector(model)) }
}
