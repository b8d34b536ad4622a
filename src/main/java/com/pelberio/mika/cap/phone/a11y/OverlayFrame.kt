/*
 * Hosts an overlay's content and routes input to the on* callbacks: outside taps, size changes,
 * back presses and first touches. Touches that start on handle (or anywhere when it is null) feed
 * a drag or hold gesture, and once either begins the frame takes the stream from its children. A
 * main-looper timer fires the hold after holdMs unless the gesture turned into a drag first.
 * Gesture state lives in private flags, reset on up, cancel and release.
 */
package com.pelberio.mika.cap.phone.a11y

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

internal class OverlayFrame(context: Context) : FrameLayout(context) {
  var onOutside: (() -> Unit)? = null
  var onResize: (() -> Unit)? = null
  var onBack: (() -> Unit)? = null
  var onTouch: ((MotionEvent) -> Unit)? = null
  var drag: OverlayDrag? = null
    set(value) {
      field = value
    }
  var handle: Rect? = null
    set(value) {
      field = value
    }
  private var hold: OverlayHold? = null
  private var holdMs = 400L

  init {
    // Fires onResize only when width or height changes; a move at the same size stays silent.
    addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
      if (r - l != or - ol || b - t != ob - ot) onResize?.invoke()
    }
  }

  fun setHold(hold: OverlayHold?, holdMs: Long) {
    this.holdMs = holdMs
    val old = this.hold
    // When the hold object is the same, only the delay changes and a pending timer keeps running.
    if (hold === old) return
    this.hold = hold
    timer.removeCallbacks(holdTimer)
    // Swapping holds during an active hold ends the old one with cancel, never end.
    if (!holding) return
    holding = false
    tracking = false
    old?.cancel()
  }

  fun release() {
    timer.removeCallbacks(holdTimer)
    hold = null
    holding = false
    drag = null
    handle = null
    onResize = null
    onOutside = null
    onBack = null
    onTouch = null
    tracking = false
    moving = false
  }

  override fun dispatchTouchEvent(e: MotionEvent): Boolean {
    return when {
      // ACTION_OUTSIDE is consumed only when onOutside is set; otherwise it is reported as
      // unhandled.
      e.actionMasked == MotionEvent.ACTION_OUTSIDE -> (onOutside ?: return false)().let { true }
      else -> {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) onTouch?.invoke(e)
        super.dispatchTouchEvent(e)
      }
    }
  }

  override fun dispatchKeyEvent(e: KeyEvent): Boolean {
    val fn = onBack
    if (fn != null && e.keyCode == KeyEvent.KEYCODE_BACK) {
      // Both down and up of back are consumed, but the callback runs once, on an up that was not
      // canceled.
      if (e.action == KeyEvent.ACTION_UP && !e.isCanceled) fn()
      return true
    }
    return super.dispatchKeyEvent(e)
  }

  /**
   * Children get events until a drag or hold starts, then the frame takes the rest.
   */
  override fun onInterceptTouchEvent(e: MotionEvent): Boolean = track(e) && (moving || holding)

  override fun onTouchEvent(e: MotionEvent): Boolean = track(e)

  // follows drag and hold gestures that start on the handle (or anywhere
  // when no handle is set); children keep the stream until one begins
  private fun track(e: MotionEvent): Boolean {
    // The synthetic cancel from holdReached re-enters here, and returning early keeps it from
    // resetting holding.
    if (ownCancel) return true
    val d = drag
    val h = hold
    if (d == null && h == null) {
      timer.removeCallbacks(holdTimer)
      tracking = false
      moving = false
      holding = false
      return false
    }
    when (e.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        sx = e.rawX
        sy = e.rawY
        lx = e.rawX
        ly = e.rawY
        tracking = handle?.contains(e.x.toInt(), e.y.toInt()) ?: true
        moving = false
        holding = false
        gesture.down()
        timer.removeCallbacks(holdTimer)
        if (tracking && h != null) timer.postDelayed(holdTimer, holdMs)
      }
      MotionEvent.ACTION_MOVE ->
        if (tracking) {
          lx = e.rawX
          ly = e.rawY
          // Offsets are measured from the down point, so d gets the total: down at (100,200) and
          // now at (130,240) gives dx 30, dy 40, distance 50.
          val dx = e.rawX - sx
          val dy = e.rawY - sy
          if (holding) h?.move(e.rawX, e.rawY)
          else if (gesture.move(hypot(dx, dy)) == HoldGesture.Kind.Drag) {
            timer.removeCallbacks(holdTimer)
            if (d != null) {
              if (!moving) {
                moving = true
                d.start()
              }
              d.move(dx, dy)
            }
          }
        }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        timer.removeCallbacks(holdTimer)
        val up = e.actionMasked == MotionEvent.ACTION_UP
        when {
          holding -> if (up) h?.end(e.rawX, e.rawY) else h?.cancel()
          // A drag ends with its total offset on both up and cancel.
          moving && d != null -> d.end(e.rawX - sx, e.rawY - sy)
        }
        tracking = false
        moving = false
        holding = false
      }
    }
    return tracking
  }

  private fun holdReached() {
    val h = hold ?: return
    if (!tracking || moving || gesture.timeout() != HoldGesture.Kind.Hold) return
    holding = true
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    val now = SystemClock.uptimeMillis()
    // Children are sent a cancel so they drop their press state before the frame owns the hold.
    val cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
    ownCancel = true
    try {
      super.dispatchTouchEvent(cancel)
    } finally {
      ownCancel = false
      cancel.recycle()
    }
    // The hold starts at the last seen position, not at the down point.
    h.start(lx, ly)
  }

  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  private val gesture = HoldGesture(slop)
  private val timer = Handler(Looper.getMainLooper())

  private val holdTimer = Runnable { holdReached() }
  private var tracking = false
  private var moving = false
  private var holding = false
  private var ownCancel = false
  private var sx = 0f
  private var sy = 0f
  private var lx = 0f
  private var ly = 0f
}
