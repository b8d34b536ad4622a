package com.pelberio.mika.voice

import com.pelberio.mika.voice.HoldToTalk.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HoldToTalkTest {
    private var now = 0L

    /** A session that only records what the gesture did to it. */
    private class Session : SpeechSession {
        val done = mutableListOf<String>()
        override val events = kotlinx.coroutines.flow.emptyFlow<SpeechEvent>()
        override val live = false
        override fun cancel() { done += "cancel" }
        override fun release() { done += "release" }
    }

    @Test
    fun aTapIsNoSpeechADragUpCancelsAndTheMaximumLengthLetsGo() {
        val hold = HoldToTalk({ now }, maxMs = 60_000, minMs = 500)

        val tap = Session()
        hold.press(tap)
        now += 200
        hold.release()
        assertEquals(State.Problem(null), hold.state.value)
        assertEquals(listOf("cancel"), tap.done)

        hold.reset()
        val dragged = Session()
        hold.press(dragged)
        now += 2_000
        hold.drag(upPx = 120f, thresholdPx = 80f)
        hold.onEvent(SpeechEvent.Final("dropped"))
        hold.release()
        assertEquals(State.Idle, hold.state.value)

        val long = Session()
        hold.press(long)
        hold.onEvent(SpeechEvent.Partial("hello", " wor"))
        now += 60_000
        hold.tick()
        assertEquals(listOf("release"), long.done)
        assertTrue(hold.state.value is State.Converting)
        hold.onEvent(SpeechEvent.Final(" hello world "))
        assertEquals(State.Done("hello world"), hold.state.value)
    }
}
