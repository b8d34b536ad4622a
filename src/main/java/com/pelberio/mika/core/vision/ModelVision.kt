package com.pelberio.mika.core.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import java.util.Base64

/** The vision model the user set ([model]) answering a run's questions about images. */
class ModelVision(private val model: ChatModel) : VisionService {
    override suspend fun ask(role: String, question: String, images: List<ByteArray>): String? {
        val shown = images.map { bytes ->
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
            Part.Image(Base64.getEncoder().encodeToString(bytes), size.outMimeType ?: "image/jpeg", size.outWidth, size.outHeight)
        }
        val reply = model.complete(role, listOf(Message(Role.User, listOf(Part.Text(question)) + shown, Author.User)), emptyList())
        return reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.trim().takeIf { it.isNotEmpty() }
    }

    override val ops: ImageOps = object : ImageOps {
        override fun aHash(png: ByteArray): Long {
            val full = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return 0L
            val small = Bitmap.createScaledBitmap(full, 8, 8, true)
            val grey = (0 until 64).map { i ->
                val c = small.getPixel(i % 8, i / 8)
                (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
            }
            val mean = grey.average()
            return grey.foldIndexed(0L) { i, bits, g -> if (g > mean) bits or (1L shl i) else bits }
        }
    }
}
