package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.TabInfo

// The tab list of the screen's task, read on the main thread like every WebView property.

internal fun tabsOnMain(pool: WebTabPool, screen: WebScreen): List<TabInfo> {
    val task = screen.taskId ?: return emptyList()
    val current = pool.current(task)
    return pool.tabs(task).map { TabInfo(it.id, it.view.url.orEmpty(), it.view.title, it === current) }
}

/** Brings [tabId] of the screen's task to the front; null when the task has no such tab. */
internal fun switchTabOnMain(pool: WebTabPool, screen: WebScreen, tabId: String): TabInfo? {
    val task = screen.taskId ?: return null
    val tab = pool.switchTo(task, tabId) ?: return null
    return TabInfo(tab.id, tab.view.url.orEmpty(), tab.view.title, current = true)
}

/** Closes [tabId] of the screen's task; false when the task has no such tab. */
internal fun closeTabOnMain(pool: WebTabPool, screen: WebScreen, tabId: String): Boolean {
    val task = screen.taskId ?: return false
    val tab = pool.tabs(task).firstOrNull { it.id == tabId } ?: return false
    pool.closeTab(tab)
    return true
}
