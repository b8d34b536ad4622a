/*
 * Suspending helper that returns the address list straight from McpRuntime.addresses().
 */
package com.pelberio.mika.ui

import com.pelberio.mika.mcp.McpRuntime

internal suspend fun loadAddresses(): List<String> =
    McpRuntime.addresses()
