package com.pelberio.mika.cap.web

/** What the page script reports about the page: a password field, and its child frames' URLs. */
data class PageFacts(val passwordField: Boolean, val frameUrls: List<String>)

/** Where a tap at a ref's centre lands, as the page script tests it. */
sealed interface HitResult {
    data class Hit(val x: Int, val y: Int) : HitResult
    data class Obscured(val byName: String) : HitResult
    object Offscreen : HitResult
    object Gone : HitResult
}

/** What a field holds, as the page script reads it back; a password only by its length. */
sealed interface FieldValue {
    data class Text(val value: String) : FieldValue
    data class Password(val length: Int) : FieldValue
    object NotAField : FieldValue
}
