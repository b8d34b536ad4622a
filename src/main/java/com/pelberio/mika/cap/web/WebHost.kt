package com.pelberio.mika.cap.web

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.io.ByteArrayOutputStream

/**
 * An off-screen display the agent's tabs are shown on: a private virtual display of
 * [width] x [height] pixels whose frames are kept as they come. Built and closed on the main thread.
 */
class WebHost(context: Context, val width: Int, val height: Int, densityDpi: Int) {
    private val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
    private val display: VirtualDisplay = context.getSystemService(DisplayManager::class.java).createVirtualDisplay(
        "mika-web", width, height, densityDpi, reader.surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
    )
    private val frameRoot = FrameLayout(context)
    private val presentation = Presentation(context, display.display).apply {
        setContentView(frameRoot)
        show()
    }

    @Volatile private var frame: Bitmap? = null

    init {
        reader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            image.use {
                val plane = it.planes[0]
                val rowPixels = plane.rowStride / plane.pixelStride
                val bitmap = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888)
                bitmap.copyPixelsFromBuffer(plane.buffer)
                frame = if (rowPixels == width) bitmap else Bitmap.createBitmap(bitmap, 0, 0, width, height)
            }
        }, Handler(Looper.getMainLooper()))
    }

    /** Puts [view] on the display, in front of the others. */
    internal fun show(view: View) {
        if (view.parent !== frameRoot) {
            (view.parent as? ViewGroup)?.removeView(view)
            frameRoot.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        view.bringToFront()
    }

    internal fun remove(view: View) {
        frameRoot.removeView(view)
    }

    /** The newest frame the display showed, or null before the first. */
    fun latestFrame(): Bitmap? = frame

    fun latestFramePng(): ByteArray? = frame?.let { b ->
        ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    fun close() {
        presentation.dismiss()
        display.release()
        reader.close()
    }

    companion object {
        /** Lays [tab]'s page out again after its desktop/mobile settings changed. */
        fun followMode(tab: WebTab) {
            tab.view.post { tab.view.requestLayout() }
        }
    }
}
