package com.pelberio.mika.capsule

import android.app.Application
import androidx.compose.ui.geometry.Rect
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CapsuleVoiceTest {
    @Test
    fun theFingerLetsGoOverCancelEditOrAnywhereToSend() {
        val cancel = Rect(100f, 100f, 160f, 160f)
        val edit = Rect(300f, 100f, 360f, 160f)
        assertEquals(CapsuleVoice.Drop.Cancel, CapsuleVoice.drop(95f, 130f, cancel, edit, 10))
        assertEquals(CapsuleVoice.Drop.Edit, CapsuleVoice.drop(330f, 165f, cancel, edit, 10))
        assertEquals(CapsuleVoice.Drop.Send, CapsuleVoice.drop(230f, 130f, cancel, edit, 10))
        // Targets not laid out yet catch nothing.
        assertEquals(CapsuleVoice.Drop.Send, CapsuleVoice.drop(0f, 0f, Rect.Zero, Rect.Zero, 10))
    }

    @Test
    fun talkWithoutTheMicrophoneDoesNotStart() {
        val talk = CapsuleTalk(ApplicationProvider.getApplicationContext(), { error("no voice needed") },
            CoroutineScope(Dispatchers.Unconfined)) { _, _ -> }
        assertEquals(CapsuleTalk.Begin.NoPermission, talk.begin("Mika", byTouch = true))
        assertEquals(false, talk.active)
    }

    @Test
    fun spokenWordsJoinTheDraftAndClosingTheCardKeepsIt() {
        val ui = CardInputUi(open = true, draft = "Book").withSpoken("a table")
        assertEquals("Book a table", ui.draft)
        assertEquals(CardInputUi(draft = "Book a table"), ui.collapsed())
    }
}
