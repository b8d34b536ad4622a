/*
 * Reads the settings token and passes it to onCopy on the main dispatcher.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.mcp.McpRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyTokenAction(runtime: McpRuntime, onCopy: (String) -> Unit) {
    val token = runtime.settings.token()
    withContext(Dispatchers.Main) { onCopy(token) }
}
