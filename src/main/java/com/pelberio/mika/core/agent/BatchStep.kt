package com.pelberio.mika.core.agent

import com.pelberio.mika.core.tool.Until

/** One step of a do_steps call: the tool, its arguments as JSON, and the condition waited for after it. */
data class BatchStep(val tool: String, val argsJson: String, val until: Until?)
