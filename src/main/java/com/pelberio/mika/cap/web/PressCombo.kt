package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.cdp.InputTrack
import com.pelberio.mika.core.cap.web.cdp.pressCombo
import com.pelberio.mika.core.uistate.KeyCombo

/** Presses the key combo on the input track. */
internal suspend fun pressComboOnTrack(track: InputTrack, combo: KeyCombo) {
    // Delegates straight to pressCombo; any exception reaches the caller.
    track.pressCombo(combo)
}
