/*
 * Five tones a Tag can take, from Neutral through Bad.
 */
package com.pelberio.mika.ui

enum class TagTone {
    Neutral,
    Accent,
    Ok,
    Warn,
    Bad,
}
