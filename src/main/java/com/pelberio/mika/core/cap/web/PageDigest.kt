package com.pelberio.mika.core.cap.web

/** The page's structured digest, which the page script builds. */
object PageDigest {
    /** Most text blocks the page script puts in one digest. */
    private const val MAX_BLOCKS = 600

    /** The options object handed to the page script's `startDigest`, as a JavaScript literal. */
    const val scriptOptions: String = "{\"maxBlocks\":$MAX_BLOCKS}"
}
