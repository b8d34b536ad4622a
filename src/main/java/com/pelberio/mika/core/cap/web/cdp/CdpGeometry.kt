package com.pelberio.mika.core.cap.web.cdp

/** Between the view's buffer pixels and the page's CSS pixels. */
object CdpGeometry {
    /** [px] buffer pixels in CSS pixels, [scale] being buffer pixels per CSS pixel. */
    fun toCss(px: Int, scale: Double): Double = px / scale

    /** Buffer pixels per CSS pixel of a [bufferWidthPx]-wide view showing [cssWidth] CSS pixels. */
    fun scale(bufferWidthPx: Int, cssWidth: Double): Double = bufferWidthPx / cssWidth
}
