package com.pelberio.mika.cap.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.pelberio.mika.core.userscreen.UserScreen
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.suspendCancellableCoroutine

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

    /** A screenshot of the main screen; [Ok] holds a software bitmap the caller recycles. */
    sealed interface MainShot {
        class Ok(val bitmap: Bitmap) : MainShot
        class Failed(val reason: String) : MainShot
    }

    /** Takes a screenshot of the main screen (Android 11 and later). */
    suspend fun mainShot(): MainShot {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return MainShot.Failed("unsupported")
        return suspendCancellableCoroutine { cont ->
            takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
                override fun onSuccess(result: ScreenshotResult) {
                    val buffer = result.hardwareBuffer
                    val hardware = Bitmap.wrapHardwareBuffer(buffer, result.colorSpace)
                    val soft = hardware?.copy(Bitmap.Config.ARGB_8888, false)
                    hardware?.recycle()
                    buffer.close()
                    cont.resume(soft?.let { MainShot.Ok(it) } ?: MainShot.Failed("no_bitmap"))
                }

                override fun onFailure(errorCode: Int) = cont.resume(MainShot.Failed("error_$errorCode"))
            })
        }
    }

    /** The text of the app windows on the main screen, top to bottom; at most [READ_NODES] nodes are read. */
    fun read(): ScreenRead {
        var pkg: String? = null
        val lines = mutableListOf<UserScreen.Line>()
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        for (w in windowsOn(Display.DEFAULT_DISPLAY)) {
            if (w.type != AccessibilityWindowInfo.TYPE_APPLICATION) continue
            val root = w.root ?: continue
            if (pkg == null) pkg = root.packageName?.toString()
            queue.add(root)
        }
        val box = Rect()
        var seen = 0
        while (queue.isNotEmpty() && seen++ < READ_NODES) {
            val node = queue.removeFirst()
            val text = (node.text ?: node.contentDescription)?.toString()?.trim()
            if (!text.isNullOrEmpty() && node.isVisibleToUser) {
                node.getBoundsInScreen(box)
                lines += UserScreen.Line(box.left, box.top, text)
            }
            for (i in 0 until node.childCount) node.getChild(i)?.let(queue::add)
        }
        return ScreenRead(pkg, lines.sortedWith(compareBy({ it.y }, { it.x })))
    }

    private fun displayOf(event: AccessibilityEvent): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) event.displayId else Display.DEFAULT_DISPLAY

    companion object {
        private const val READ_NODES = 2000
        private val current = MutableStateFlow<ScreenAccessibility?>(null)

        /** The connected service, or null while it is off. */
        val instance: StateFlow<ScreenAccessibility?> = current.asStateFlow()
    }
}
