package com.pelberio.mika.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Walks the `ContextWrapper` chain down to an Activity; returns null when the chain ends in a
 * context that is neither, as the application context does.
 */
fun Context.findActivity(): Activity? {
    var current: Context = this
    while (true) {
        if (current is Activity) return current
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
}
