package com.pelberio.mika.cap.web

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs the in-page pinched probe on the view's thread and suspends until it returns;
 * null when the tab is destroyed.
 */
internal suspend fun pinchedRaw(tab: WebTab): String? = suspendCancellableCoroutine { c ->
    tab.view.post {
        // Checked on the view's thread; a destroyed tab resumes null at once rather than leaving
        // the caller suspended.
        if (tab.destroyed) { c.resume(null); return@post }
        // The callback gets the result JSON-encoded, so a quoted "1" or "0" arrives. The probe
        // allows 2% width slack and 1px offsets.
        tab.view.evaluateJavascript(VISUAL_VIEWPORT_RAW_PROBE_JS, ValueCallback { raw -> c.resume(raw) })
    }
}

/**
 * '1' when the visual viewport differs from the layout viewport (pinch-zoom or a
 * visual-viewport pan), else '0'.
 */
private val VISUAL_VIEWPORT_RAW_PROBE_JS = "(function(){var v=window.visualViewport;" +
    "if(!v)return '0';" +
    "return (v.width<window.innerWidth*0.98||v.offsetLeft>1||v.offsetTop>1)?'1':'0';})()"
