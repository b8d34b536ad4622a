package com.pelberio.mika.record

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/** A saved screen (PNG) re-encoded as JPEG to keep run records small; undecodable bytes stay as they are. */
fun toJpeg(png: ByteArray): ByteArray {
    val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return png
    return try {
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    } finally {
        bitmap.recycle()
    }
}
