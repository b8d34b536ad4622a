/*
 * Adapts a CapsuleController into a function value that passes a voice drop and a hold-to-talk
 * state to spoken.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.voice.HoldToTalk

private class SpokenCallback(private val controller: CapsuleController) : (CapsuleVoice.Drop, HoldToTalk.State) -> Unit {
    override fun invoke(drop: CapsuleVoice.Drop, state: HoldToTalk.State) = controller.spoken(drop, state)
}
