package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.cdp.pressCombo
import com.pelberio.mika.core.uistate.CdpKeys
import com.pelberio.mika.core.uistate.KeyCombo

/**
 * Presses an Android key code as a key combo on the CDP track where the `CdpKeys` mapping
 * knows it; otherwise, or when the CDP dispatch fails, falls back to the tab's own input.
 * Always returns true.
 */
internal suspend fun pressKey(keyCode: Int, screen: WebScreen, tab: WebTab): Boolean {
    val key = CdpKeys.forAndroid(keyCode)
    // An empty modifier list makes a single key press; a false from cdp falls through to the tab's
    // input.
    if (key != null && screen.cdp(tab, "key") { it.pressCombo(KeyCombo(emptyList(), key)) }) {
        return true
    }
    // Reached both for keys CdpKeys cannot map and for failed CDP dispatch.
    screen.input(tab).key(keyCode)
    return true
}
