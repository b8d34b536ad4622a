package com.pelberio.mika.capsule

import androidx.compose.ui.graphics.ImageBitmap

import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.ui.screenThumbnail

/** The captured screen's thumbnail, or null when the shot has no JPEG. */
internal fun capturedThumbnail(shot: CapturedScreen): ImageBitmap? = shot.jpeg?.let { screenThumbnail(it) }
