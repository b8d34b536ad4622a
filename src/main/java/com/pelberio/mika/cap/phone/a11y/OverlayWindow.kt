package com.pelberio.mika.cap.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityWindowInfo
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlinx.coroutines.delay

/** Where an overlay window sits: [gravity] and the offsets from that edge, in px. */
data class OverlayPlacement(val gravity: Int, val x: Int = 0, val y: Int = 0)

/** The screen overlays draw on, in px, with the heights of the system bars at its top and bottom. */
data class OverlayArea(val width: Int, val height: Int, val insetTop: Int, val insetBottom: Int)

/** Overlay windows on the accessibility service: they draw over every app and need no extra permission. */
internal fun ScreenAccessibility.overlays(): OverlayHost = OverlayHost(this)

internal class OverlayHost(private val service: AccessibilityService) {
    private val wm = service.getSystemService(WindowManager::class.java)

    /**
     * Opens a window sized to its Compose [content]; [onOutside] gets touches outside it, and a
     * window that is not [touchable] lets every touch through. Null when the system refuses it.
     */
    fun open(
        placement: OverlayPlacement,
        onOutside: (() -> Unit)? = null,
        touchable: Boolean = true,
        content: @Composable () -> Unit,
    ): OverlayWindow? {
        var flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        if (!touchable) flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        if (onOutside != null) flags = flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            flags,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = placement.gravity
            x = placement.x
            y = placement.y
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        }
        val frame = OverlayFrame(service)
        frame.onOutside = onOutside
        val owner = WindowOwner()
        frame.setViewTreeLifecycleOwner(owner)
        frame.setViewTreeSavedStateRegistryOwner(owner)
        frame.addView(ComposeView(service).apply { setContent(content) })
        return runCatching { wm.addView(frame, params) }
            .map { owner.resume(); OverlayWindow(wm, frame, params, owner) }
            .getOrNull()
    }

    /** The whole screen and its system bar heights. */
    fun area(): OverlayArea {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val m = wm.currentWindowMetrics
            val bars = m.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            return OverlayArea(m.bounds.width(), m.bounds.height(), bars.top, bars.bottom)
        }
        val dm = service.resources.displayMetrics
        fun dimen(name: String): Int {
            val id = service.resources.getIdentifier(name, "dimen", "android")
            return if (id > 0) service.resources.getDimensionPixelSize(id) else 0
        }
        return OverlayArea(dm.widthPixels, dm.heightPixels, dimen("status_bar_height"), dimen("navigation_bar_height"))
    }

    /** The top edge of the keyboard on screen, or null while none is shown. */
    fun imeTop(): Int? = service.windows.orEmpty()
        .firstOrNull { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
        ?.let { w -> Rect().also(w::getBoundsInScreen).top }
}

/** One open overlay window around an [OverlayFrame]. Main thread only. */
internal class OverlayWindow(
    private val wm: WindowManager,
    private val frame: OverlayFrame,
    private val params: WindowManager.LayoutParams,
    private val owner: WindowOwner,
) {
    private var open = true

    val width: Int get() = frame.width
    val height: Int get() = frame.height

    fun place(placement: OverlayPlacement) {
        if (params.gravity == placement.gravity && params.x == placement.x && params.y == placement.y) return
        params.gravity = placement.gravity
        params.x = placement.x
        params.y = placement.y
        update()
    }

    fun onResize(block: () -> Unit) {
        frame.onResize = block
    }

    /** [block] sees each touch that goes down in the window. */
    fun onTouch(block: (MotionEvent) -> Unit) {
        frame.onTouch = block
    }

    fun onBack(block: () -> Unit) {
        frame.onBack = block
    }

    /** A focusable window takes the keyboard (and the back key). */
    fun setFocusable(focusable: Boolean) {
        params.flags = if (focusable) params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        else params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        update()
    }

    /** Dragging from [handle] (in window px; anywhere while null) moves it through [drag]. */
    fun draggable(drag: OverlayDrag?, handle: Rect? = null) {
        frame.drag = drag
        frame.handle = handle
    }

    /** Holding still for [holdMs] starts [hold]. */
    fun holdable(hold: OverlayHold?, holdMs: Long) = frame.setHold(hold, holdMs)

    /** Runs [block] with the window invisible on screen, e.g. to take a screenshot without it. */
    suspend fun <T> hiddenWhile(block: suspend () -> T): T {
        frame.visibility = View.INVISIBLE
        try {
            // Lets the compositor draw a frame without the window.
            delay(HIDE_SETTLE_MS)
            return block()
        } finally {
            if (open) frame.visibility = View.VISIBLE
        }
    }

    fun close() {
        if (!open) return
        open = false
        frame.release()
        owner.destroy()
        runCatching { wm.removeViewImmediate(frame) }
    }

    private fun update() {
        if (open) runCatching { wm.updateViewLayout(frame, params) }
    }

    private companion object {
        const val HIDE_SETTLE_MS = 80L
    }
}

/** The lifecycle and saved state Compose needs in a window that has no activity. */
internal class WindowOwner : LifecycleOwner, SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)

    init {
        saved.performRestore(null)
        registry.currentState = Lifecycle.State.CREATED
    }

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

    fun resume() {
        registry.currentState = Lifecycle.State.RESUMED
    }

    fun destroy() {
        registry.currentState = Lifecycle.State.DESTROYED
    }
}
