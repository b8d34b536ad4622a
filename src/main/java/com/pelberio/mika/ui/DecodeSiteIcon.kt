package com.pelberio.mika.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Decode the icon at [file] into a bitmap, or null when it cannot be read. */
internal fun decodeSiteIcon(file: File): ImageBitmap? = runCatching {
    // decodeFile gives null for unreadable data; runCatching turns thrown errors into null too.
    BitmapFactory.decodeFile(file.path)?.asImageBitmap()
}.getOrNull()
