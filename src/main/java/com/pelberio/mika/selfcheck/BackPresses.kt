package com.pelberio.mika.selfcheck

/** Pressing back until a page is gone, when the first press may only close a keyboard or dialog. */
internal object BackPresses {
    /**
     * Up to [tries] attempts, the n-th pressing back n times then letting the screen [settle]
     * before asking whether it is [gone]; never more than [maxPresses] presses in all.
     */
    suspend fun until(
        tries: Int,
        maxPresses: Int,
        press: suspend () -> Unit,
        settle: suspend () -> Unit,
        gone: suspend () -> Boolean,
    ): Boolean {
        var presses = 0
        for (attempt in 1..tries) {
            repeat(attempt) {
                if (presses >= maxPresses) return false
                press()
                presses++
            }
            settle()
            if (gone()) return true
        }
        return false
    }
}
