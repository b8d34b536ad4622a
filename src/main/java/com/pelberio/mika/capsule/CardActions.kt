package com.pelberio.mika.capsule

/** A short message the capsule shows in place of its status; [id] tells notes apart. */
data class CapsuleNote(val text: String, val kind: CapsuleKind, val opensMika: Boolean, val id: Int)

/** What the card's controls do. */
interface CardActions {
    fun collapse()
    fun stop(runKey: String)
    fun takeOver(runKey: String)
    fun resume(runKey: String)
    fun answer(runKey: String, text: String)
    fun approve(runKey: String, requestKey: Int)
    fun decline(runKey: String, requestKey: Int)
    fun openMika(conversationId: String)
    fun zoom(on: Boolean)
    fun openInput()
    fun draft(text: String)
    fun send()
    fun freshChat(fresh: Boolean)
    fun loadEarlier()
    fun captureScreen()
    fun dropScreen()
    fun closeKeptPage() {}
    fun hideCapsule() {}
}
