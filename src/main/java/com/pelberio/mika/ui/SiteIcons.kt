package com.pelberio.mika.ui

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

/** A small in-memory cache of site icon bitmaps. */
internal object SiteIcons {
    /**
     * Holds at most 64 bitmaps; beyond that the least recently used one is evicted.
     */
    val cache: LruCache<String, ImageBitmap> = LruCache(64)
}
