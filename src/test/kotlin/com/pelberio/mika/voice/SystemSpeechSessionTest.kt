package com.pelberio.mika.voice

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemSpeechSessionTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun heard(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun whatTheRecogniserHeardWhileHeldIsTheTextAtRelease() = runBlocking {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        assertTrue(SystemSpeech.capability(app).usable)
        assertFalse(SystemSpeech.capability(app, silent = true).usable)

        val answered = mutableListOf<String?>()
        val session = SystemSpeechSession(app, onDevice = false, languageTag = "en-US", onAnswered = { answered += it })
        shadowOf(Looper.getMainLooper()).idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnPartialResults(heard("hello wor"))
        recognizer.triggerOnResults(heard("hello world"))
        session.release()

        assertEquals(
            listOf(
                SpeechEvent.Partial("hello", " wor"),
                SpeechEvent.Partial("hello w", "orld"),
                SpeechEvent.Final("hello world"),
            ),
            session.events.toList(),
        )
        assertEquals(listOf<String?>(null), answered)
    }
}
