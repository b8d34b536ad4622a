package com.pelberio.mika.cap.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Build
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter

/**
 * The accessibility service through which Mika reads windows and acts on them on every display.
 * [instance] holds it while the system keeps it connected.
 */
class ScreenAccessibility : AccessibilityService() {
    private val events = MutableSharedFlow<AccessibilityEvent>(
        extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override fun onServiceConnected() {
        super.onServiceConnected()
        current.value = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // The system recycles the event after this returns, so collectors get a copy.
        @Suppress("DEPRECATION")
        events.tryEmit(AccessibilityEvent.obtain(event))
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        current.compareAndSet(this, null)
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        current.compareAndSet(this, null)
        super.onDestroy()
    }

    /** Events from windows on [displayId]. */
    fun eventsFor(displayId: Int): Flow<AccessibilityEvent> = events.filter { displayOf(it) == displayId }

    /** The windows the service sees on [displayId], top first. */
    fun windowsOn(displayId: Int): List<AccessibilityWindowInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) windowsOnAllDisplays.get(displayId).orEmpty()
        else if (displayId == Display.DEFAULT_DISPLAY) windows.orEmpty()
        else emptyList()

    private fun displayOf(event: AccessibilityEvent): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) event.displayId else Display.DEFAULT_DISPLAY

    companion object {
        private val current = MutableStateFlow<ScreenAccessibility?>(null)

        /** The connected service, or null while it is off. */
        val instance: StateFlow<ScreenAccessibility?> = current.asStateFlow()
    }
}
