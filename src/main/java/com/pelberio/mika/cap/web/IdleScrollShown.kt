package com.pelberio.mika.cap.web

import android.view.View
import android.view.WindowInsets

/**
 * Is the tab's view actually on screen right now? It must be attached, shown, window-visible
 * and not covered by the IME.
 */
internal fun idleScrollShown(tab: WebTab): Boolean {
    val wv = tab.view
    // rootWindowInsets is null while detached, and a null counts as the IME being down.
    val imeUp = wv.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
    return wv.isAttachedToWindow && wv.isShown &&
        wv.windowVisibility == View.VISIBLE && !imeUp
}
