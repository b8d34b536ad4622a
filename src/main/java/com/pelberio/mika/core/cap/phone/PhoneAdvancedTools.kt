package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A failed tool result carrying `ok = false` and [error]. */
internal fun fail(error: String) = ToolExecution(buildJsonObject {
  // Same ok field that callers test on other tool results.
  put("ok", false)
  put("error", error)
})
