package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.cdp.InputTrack
import com.pelberio.mika.core.cap.web.cdp.mouseMove

/**
 * Hover: a single mouse move to the spot on the input track.
 */
internal suspend fun hoverMove(track: InputTrack, p: WebScreen.Spot.At) {
    // Moves only, with no press or release, to the spot's x and y.
    track.mouseMove(p.x, p.y)
}
