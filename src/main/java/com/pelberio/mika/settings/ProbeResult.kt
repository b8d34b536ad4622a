package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ModelError

/** How a model answered the tool-call probe. */
sealed class ProbeResult {
    data object ToolCalled : ProbeResult()
    data object NoToolCall : ProbeResult()
    data class Failed(val error: ModelError) : ProbeResult()
}
