/*
 * Reads the token from runtime settings, turning any thrown failure into null.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.mcp.McpRuntime

internal suspend fun loadToken(runtime: McpRuntime): String? =
    runCatching { runtime.settings.token() }.getOrNull()
