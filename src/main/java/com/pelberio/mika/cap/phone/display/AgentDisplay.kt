package com.pelberio.mika.cap.phone.display

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import com.pelberio.mika.shell.IMikaShell
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The agent's own virtual display, created through the shell.
 *
 * Frames are captured by reading the newest [ImageReader] buffer, at most one
 * every [FRAME_INTERVAL_MS].
 */
class AgentDisplay(
    private val shell: IMikaShell,
    /** Physical pixel width/height of the virtual display. */
    private val bufferWidth: Int,
    private val bufferHeight: Int,
    dpi: Int,
    private val displayManager: DisplayManager,
) {
    private companion object {
        const val PREVIEW_SHORT_SIDE = 360
        const val FRAME_INTERVAL_MS = 100L
    }

    private val thread = HandlerThread("agent-display").apply { start() }
    private val handler = Handler(thread.looper)
    private val reader = ImageReader.newInstance(
        bufferWidth, bufferHeight, PixelFormat.RGBA_8888, /* maxImages = */ 2,
    )

    /**
     * A downscaled copy of the newest frame, for the live preview.
     * Emits null while no frame exists.
     */
    private val _frames = MutableStateFlow<Bitmap?>(null)
    val frames: StateFlow<Bitmap?> = _frames.asStateFlow()
    private var fullFrame: Bitmap? = null
    private var hasFrame = false
    private val frameLock = Any()
    private var frameGeometry = DisplayFrameGeometry(bufferWidth, bufferHeight, 0)
    private var pending = false
    private var lastProcessedAt = 0L
    @Volatile
    private var released = false
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val process = Runnable {
        pending = false
        lastProcessedAt = SystemClock.uptimeMillis()
        processLatest()
    }

    /** The Android `displayId` of the agent's display. */
    val displayId: Int

    private val geometry: DisplayFrameGeometry
        get() = DisplayFrameGeometry(
            bufferWidth,
            bufferHeight,
            displayManager.getDisplay(displayId)?.rotation ?: Surface.ROTATION_0,
        )

    /** Upright frame width. */
    val width: Int get() = geometry.width

    /** Upright frame height. */
    val height: Int get() = geometry.height

    init {
        // The display renders into the reader's surface; on failure the local
        // thread and reader are torn down again.
        displayId = try {
            shell.createDisplay(reader.surface, bufferWidth, bufferHeight, dpi)
        } catch (t: Throwable) {
            closeLocal()
            throw t
        }
        if (displayId < 0) {
            closeLocal()
            error("createDisplay failed")
        }

        reader.setOnImageAvailableListener({ schedule() }, handler)
        // Pick up a frame that may already be waiting.
        handler.post { schedule() }
    }

    /**
     * Calls come from the reader listener and handler posts, so this runs only on the
     * agent-display thread. Bursts of frames collapse into one pending run, spaced at least
     * FRAME_INTERVAL_MS apart. If the last run was at 1000 and now is 1030, the next run waits 70
     * ms.
     */
    private fun schedule() {
        if (pending || released) return
        pending = true
        val delay = lastProcessedAt + FRAME_INTERVAL_MS - SystemClock.uptimeMillis()
        if (delay > 0) handler.postDelayed(process, delay) else handler.post(process)
    }

    private fun processLatest() {
        if (released) return
        // A null result means no image is waiting; a throw (such as after the reader is closed) is
        // treated the same way.
        val image = runCatching { reader.acquireLatestImage() }.getOrNull() ?: return
        try {
            val plane = image.planes[0]
            // A row can hold padding, so the bitmap is as wide as a full padded row. A 4352-byte
            // stride at 4 bytes per pixel gives 1088 columns for a 1080-wide buffer.
            val rowPixels = plane.rowStride / plane.pixelStride
            // Rotation is read once here so the preview and the stored frameGeometry always agree.
            val geometry = geometry
            synchronized(frameLock) {
                if (released) return
                val source = fullFrame
                    ?.takeIf { it.width == rowPixels }
                    ?: Bitmap.createBitmap(rowPixels, bufferHeight, Bitmap.Config.ARGB_8888)
                        .also { fullFrame?.recycle(); fullFrame = it }
                // The copy starts at the buffer's current position, so it is reset to the first
                // byte.
                plane.buffer.rewind()
                source.copyPixelsFromBuffer(plane.buffer)
                hasFrame = true
                frameGeometry = geometry
                _frames.value = uprightDisplayFrame(
                    buffer = source,
                    geometry = geometry,
                    maxWidth = geometry.previewWidth(PREVIEW_SHORT_SIDE),
                    paint = paint,
                )
            }
        } finally {
            // The reader holds at most two images, so each one must be closed or acquiring new
            // images stops.
            image.close()
        }
    }

    /** PNG of the newest live display frame, or null before one has rendered. */
    fun latestFramePng(): ByteArray? {
        // This full-size copy belongs to this call and is recycled once compressed; the caller
        // gets only the bytes.
        val frame = latestFrameBitmap() ?: return null
        try {
            val out = ByteArrayOutputStream()
            frame.compress(Bitmap.CompressFormat.PNG, 100, out)
            return out.toByteArray()
        } finally { frame.recycle() }
    }

    /** Point-in-time full-size upright copy of the live display frame. */
    fun latestFrameBitmap(): Bitmap? = synchronized(frameLock) {
        val source = fullFrame
        if (!hasFrame || source == null) null
        else uprightDisplayFrame(source, frameGeometry, paint = paint)
    }

    fun release() {
        if (released) return
        released = true
        runCatching { shell.releaseDisplay(displayId) }
        closeLocal()
        synchronized(frameLock) { _frames.value = null }
    }

    /**
     * Cleanup is posted to the handler thread and runs before quitSafely lets the thread end. That
     * keeps it from racing a processLatest already running there.
     */
    private fun closeLocal() {
        released = true
        handler.removeCallbacksAndMessages(null)
        handler.post {
            reader.close()
            synchronized(frameLock) {
                fullFrame?.recycle()
                fullFrame = null
                hasFrame = false
            }
        }
        thread.quitSafely()
    }

}
