package com.pelberio.mika.cap.web

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// web.back: history-back on the active tab, run on the main thread. No page load, so
// onPageFinished may never fire; notify the waiter explicitly. Always reports success,
// including the "can't go back" case.
internal suspend fun historyBack(tab: WebTab): Boolean {
    // WebView calls must run on the main thread; goBack does nothing when there is no history.
    withContext(Dispatchers.Main) {
        tab.view.goBack()
        // The waiter is notified even when goBack did nothing, so it never waits on a load.
        tab.notifyNavigation()
    }
    return true
}
