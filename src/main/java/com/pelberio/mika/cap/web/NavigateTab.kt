package com.pelberio.mika.cap.web

/**
 * Pick the WebView tab to load into: reuse the task's current tab unless a new tab is
 * asked for, it crashed, or this screen has it borrowed; otherwise open a fresh one and
 * set `opened`.
 */
internal fun navigateTab(
    pool: WebTabPool,
    task: String,
    newTab: Boolean,
    screen: WebScreen,
    opened: () -> Unit,
): WebTab {
    val current = pool.current(task)
    // A crashed or borrowed tab is never reused, even when no new tab is asked for.
    val reuse = current?.takeUnless { newTab || it.crashed || screen.borrowed(it) }
    // opened is set only on this path, so callers can tell a fresh tab from a reused one.
    return reuse ?: pool.open(task, null).also { opened() }
}
