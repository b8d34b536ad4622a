package com.pelberio.mika.capsule

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewFramesTest {
    private fun frame(color: Int) = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun aFrameLikeTheOneBeforeIsNotShownAgain() = runBlocking {
        val red = frame(Color.RED)
        val blue = frame(Color.BLUE)
        val shown = flowOf(red, frame(Color.RED), blue, frame(Color.RED)).previewFrames(::sameFrame).toList()
        assertEquals(listOf(Color.RED, Color.BLUE, Color.RED), shown.map { it.getPixel(0, 0) })
        assertEquals(red, shown[0])
    }
}
