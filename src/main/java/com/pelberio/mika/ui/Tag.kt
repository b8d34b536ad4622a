/*
 * Pairs a text with one TagTone value.
 */
package com.pelberio.mika.ui

data class Tag(
    val text: String,
    val tone: TagTone,
)
