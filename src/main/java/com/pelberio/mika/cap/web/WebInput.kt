package com.pelberio.mika.cap.web

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Native input into a tab's WebView: touches, keys and text through its input connection. */
class WebInput(private val tab: WebTab) {
    suspend fun tap(x: Int, y: Int) {
        val down = SystemClock.uptimeMillis()
        touch(down, down, MotionEvent.ACTION_DOWN, x, y)
        delay(TAP_MS)
        touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y)
    }

    suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long) {
        val down = SystemClock.uptimeMillis()
        touch(down, down, MotionEvent.ACTION_DOWN, x1, y1)
        val steps = (durationMs / FRAME_MS).toInt().coerceAtLeast(1)
        for (i in 1..steps) {
            delay(FRAME_MS)
            val t = i.toFloat() / steps
            touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, (x1 + (x2 - x1) * t).toInt(), (y1 + (y2 - y1) * t).toInt())
        }
        touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2)
    }

    suspend fun key(keyCode: Int, meta: Int = 0) = withContext(Dispatchers.Main) {
        val now = SystemClock.uptimeMillis()
        tab.view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta))
        tab.view.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, meta))
    }

    /** Commits [text] to the focused field; false when the page offers no input connection. */
    suspend fun commitText(text: String): Boolean = withContext(Dispatchers.Main) {
        tab.view.onCreateInputConnection(EditorInfo())?.commitText(text, 1) ?: false
    }

    suspend fun selectAllAndDelete() {
        key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        key(KeyEvent.KEYCODE_DEL)
    }

    suspend fun selectAllAndCommitEmpty() = withContext(Dispatchers.Main) {
        val ic = tab.view.onCreateInputConnection(EditorInfo()) ?: return@withContext
        ic.performContextMenuAction(android.R.id.selectAll)
        ic.commitText("", 1)
    }

    private suspend fun touch(down: Long, at: Long, action: Int, x: Int, y: Int) = withContext(Dispatchers.Main) {
        val e = MotionEvent.obtain(down, at, action, x.toFloat(), y.toFloat(), 0)
        try {
            tab.view.dispatchTouchEvent(e)
        } finally {
            e.recycle()
        }
    }

    private companion object {
        const val TAP_MS = 50L
        const val FRAME_MS = 16L
    }
}
