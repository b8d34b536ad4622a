package com.pelberio.mika.task

/** What the run's preview shows of its web page, and whether a page is [open]. */
internal enum class WebPreview(val open: Boolean) {
    /** The web is the current surface and its page renders off-screen: show its frames. */
    Frames(true),

    /** The page is with the user (handed over or borrowed from their browser): show no frame. */
    Hidden(true),

    /** The web is the current surface but no page is open. */
    NoPage(false),

    /** Another surface is current; the preview is not the web's to change. */
    Off(false);

    companion object {
        fun of(webSurface: Boolean, hasVisibleTab: Boolean, withUser: Boolean): WebPreview = when {
            !webSurface -> Off
            !hasVisibleTab -> NoPage
            withUser -> Hidden
            else -> Frames
        }
    }
}
