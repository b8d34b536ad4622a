package com.pelberio.mika.core.general

import com.pelberio.mika.core.tool.ToolContext

/** Memory tools are offered only when the run has the user's memory and words to quote. */
internal fun memoryOn(ctx: ToolContext): Boolean = ctx.config.memory != null && ctx.config.utterances != null
