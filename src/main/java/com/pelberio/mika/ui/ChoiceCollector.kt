package com.pelberio.mika.ui

import com.pelberio.mika.voice.SpeechChoice
import kotlinx.coroutines.flow.FlowCollector

/** Re-syncs the view model when the speech choice changes. */
private class ChoiceCollector(private val model: ModelSetupViewModel) : FlowCollector<SpeechChoice> {
    /**
     * The choice itself is unused, so every emission calls sync.
     */
    override suspend fun emit(choice: SpeechChoice) = model.sync()
}
