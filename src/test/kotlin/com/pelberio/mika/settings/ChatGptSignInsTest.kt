package com.pelberio.mika.settings

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatGptSignInsTest {
    @Test
    fun oneSignInRunsAtATimeAndPublishesItsCodeAndOutcome() {
        val scope = TestScope()
        val signIns = ChatGptSignIns(scope)
        val approved = CompletableDeferred<Unit>()
        assertTrue(signIns.start(SignInTarget.Xai, "t", "b") {
            signIns.showDevice(DevicePrompt("ABCD-1234", "https://accounts.example/device", 0))
            approved.await()
            signIns.finishAccount(AccountOutcome(SignInTarget.Xai, "p1"))
        })
        scope.runCurrent()
        assertTrue(signIns.running.value)
        assertEquals("ABCD-1234", signIns.devicePrompt?.userCode)
        assertFalse(signIns.start(SignInTarget.OpenRouter, "t", "b") {})
        assertEquals(SignInTarget.Xai, signIns.target)

        approved.complete(Unit)
        scope.runCurrent()
        assertFalse(signIns.running.value)
        assertNull(signIns.device.value)
        val outcome = signIns.outcome.value!!
        assertEquals("p1", outcome.providerId)
        signIns.consumeOutcome(outcome)
        assertNull(signIns.outcome.value)
    }

    @Test
    fun aCancelledSignInMakesWayForTheNextOne() {
        val scope = TestScope()
        val signIns = ChatGptSignIns(scope)
        signIns.start { CompletableDeferred<Unit>().await() }
        scope.runCurrent()
        signIns.cancel()
        assertFalse(signIns.running.value)
        assertTrue(signIns.start(SignInTarget.Xai, "t", "b") { CompletableDeferred<Unit>().await() })
        scope.runCurrent()
        assertTrue("the cancelled one's ending leaves the new one running", signIns.running.value)
    }
}
