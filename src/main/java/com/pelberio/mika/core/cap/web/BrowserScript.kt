/*
 * Fixed caps and defaults for browser scripts and page reads. Constants marked private are visible
 * only in this file, internal ones only in this module, and the rest anywhere.
 */
package com.pelberio.mika.core.cap.web

// Limits and defaults for browser scripts and their page reads.

private const val FIELD_DEFAULT_CHARS = 500
private const val FIELD_MAX_CHARS = 4000
private const val MAX_LOGS = 50
private const val MAX_LOG_CHARS = 500
private const val QUERY_DEFAULT_ITEMS = 50
const val QUERY_MAX_ITEMS = 200
private const val READ_DEFAULT_CHARS = 4000
const val SCRIPT_CODE_MAX_CHARS = 8000
/**
 * Timeouts are in milliseconds, so the default of 30000 is 30 seconds and the cap of 60000 is one
 * minute.
 */
const val SCRIPT_DEFAULT_TIMEOUT_MS = 30000
const val SCRIPT_MAX_ACTIONS = 20
const val SCRIPT_MAX_NAVIGATIONS = 3
const val SCRIPT_MAX_READS = 40
const val SCRIPT_MAX_TIMEOUT_MS = 60000
private const val SELECTOR_MAX_CHARS = 500
private const val TEXT_DEFAULT_CHARS = 4000
private const val TEXT_MAX_CHARS = 30000
private const val WAIT_DEFAULT_MS = 5000

/**
 * Lookups in these sets match exact, case-sensitive strings.
 */
internal val PAGE_READS = setOf("query", "queryAll", "text")
internal val QUERY_FIELDS = setOf("text", "attrs", "value", "box", "count")
internal val FATAL = setOf("confirmation_required", "guard_stopped", "handed_over", "tab_crashed", "no_tab_open")
