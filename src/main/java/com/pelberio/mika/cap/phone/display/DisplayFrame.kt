/*
 * Draws the fixed-size capture buffer into a new upright bitmap, optionally downscaled: the canvas
 * is scaled from upright size to output size, then rotated so buffer coordinates land in upright
 * space.
 */
package com.pelberio.mika.cap.phone.display

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.Surface

/** Rotate the fixed-size ImageReader buffer into the display's upright frame. */
fun uprightDisplayFrame(
    buffer: Bitmap,
    geometry: DisplayFrameGeometry,
    maxWidth: Int = geometry.width,
    paint: Paint = Paint(Paint.FILTER_BITMAP_FLAG),
): Bitmap {
    val (outputWidth, outputHeight) = geometry.previewSize(maxWidth)
    val output = Bitmap.createBitmap(
        outputWidth,
        outputHeight,
        Bitmap.Config.ARGB_8888,
    )
    val canvas = Canvas(output)
    canvas.scale(
        outputWidth.toFloat() / geometry.width,
        outputHeight.toFloat() / geometry.height,
    )
    when (geometry.rotation) {
        Surface.ROTATION_90 -> {
            // With a 1080×2400 buffer, the upright frame is 2400×1080, and buffer point (0,0) maps
            // to (0,1080), its bottom-left corner.
            canvas.translate(0f, geometry.bufferWidth.toFloat())
            canvas.rotate(-90f)
        }
        Surface.ROTATION_180 -> {
            canvas.translate(geometry.bufferWidth.toFloat(), geometry.bufferHeight.toFloat())
            canvas.rotate(180f)
        }
        Surface.ROTATION_270 -> {
            canvas.translate(geometry.bufferHeight.toFloat(), 0f)
            canvas.rotate(90f)
        }
    }
    val bounds = Rect(0, 0, geometry.bufferWidth, geometry.bufferHeight)
    // Both rects are the buffer bounds, which crops any row-stride padding columns past
    // bufferWidth.
    canvas.drawBitmap(buffer, bounds, bounds, paint)
    return output
}
