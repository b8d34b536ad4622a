package com.pelberio.mika.cap.phone.shell

/** Pure orientation arithmetic for a display's capture buffer. */
internal object DisplayOrientation {
    /** The rotation (0 or 1) that would align [bufferWidth] x [bufferHeight] with the app the user
     *  is actually looking at, or null when the buffer needs no help. */
    fun rotation(
        bufferWidth: Int,
        bufferHeight: Int,
        current: Int,
        appWidth: Int,
        appHeight: Int,
    ): Int? {
        // A square app gives no orientation signal; a square buffer gives no dimension signal.
        // Either way there is nothing to conclude from.
        if (appWidth <= 0 || appHeight <= 0 || appWidth == appHeight || bufferWidth == bufferHeight) {
            return null
        }
        // Example: buffer 1080x2400 at rotation 1 is a portrait display with a landscape buffer; a
        // 1080x2400 app disagrees, and the display already matches it, so 0.
        val displayLandscape = bufferWidth > bufferHeight
        // An odd rotation transposes the buffer, so its orientation is the display's flipped.
        val bufferLandscape = if (current % 2 == 0) displayLandscape else !displayLandscape
        val appLandscape = appWidth > appHeight
        if (bufferLandscape == appLandscape) return null
        // No turn when the display already matches the app; otherwise a quarter turn.
        return if (displayLandscape == appLandscape) 0 else 1
    }
}
