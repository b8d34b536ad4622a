package com.pelberio.mika.ui

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.Stubs
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.TestMic
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.voice.DoubaoCredentials
import com.pelberio.mika.voice.DoubaoProtocol
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Hold-to-talk in the app's chat with Doubao chosen, against the Doubao stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatVoiceTest {
    @get:Rule val rule = createComposeRule()
    private val app: MikaApp = ApplicationProvider.getApplicationContext()

    init {
        TestKeyStore.install()
        System.setProperty("mika.doubao.endpoint", "ws://127.0.0.1:${Stubs.port("stubs/doubao/doubao_stub.py", "--port", "0")}/")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        TestMic.install()
    }

    /** Holds the composer's mic for about a second with [key] saved as the Doubao key. */
    private fun hold(key: String) {
        app.speech.saveDoubao(DoubaoCredentials(key, "", ""), DoubaoProtocol.DURATION)
        rule.setContent {
            MikaTheme {
                ChatScreen(app.chat, Prerequisites.Check(emptyList(), emptySet(), hasModel = true), app.taskState.frames,
                    app.tasks.webScreenOpen, true, {}, {}, {}, false, {}, { error("no evidence here") }, { _, _ -> }, app.voice, {})
            }
        }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("composer-voice").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(400)
        Thread.sleep(1_000)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        rule.onNodeWithTag("composer-voice").performTouchInput { up() }
    }

    @Test
    fun aHoldPutsWhatDoubaoHeardIntoTheComposer() {
        hold("stand-in-key")
        rule.waitUntil(15_000) { rule.mainClock.advanceTimeByFrame(); heard().isNotEmpty() }
        assertTrue(heard(), heard().matches(Regex("\\d\\.\\d s of audio, level 0.25")))
    }

    @Test
    fun aKeyDoubaoRefusesShowsItsRefusal() {
        hold("bad-key")
        val refused = tr(R.string.speech_pick_failed, ModelError.Auth().message!!)
        rule.waitUntil(15_000) { rule.mainClock.advanceTimeByFrame(); runCatching { rule.onNodeWithTag("voice-toast").assertTextEquals(refused) }.isSuccess }
    }

    private fun heard(): String =
        rule.onNodeWithTag("composer-input").fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
}
