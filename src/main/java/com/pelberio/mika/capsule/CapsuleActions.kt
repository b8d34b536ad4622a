/*
 * Implements the card's actions by forwarding each one, keyed by run where needed, either to
 * TaskService or to the CapsuleController. Take-over, opening Mika and closing a kept page also
 * collapse the card afterwards.
 */
package com.pelberio.mika.capsule

import android.widget.Toast

import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.task.TaskService

/** The card's actions, forwarded to the controller and the task service. */
internal class CapsuleActions(private val c: CapsuleController) : CardActions {
    override fun collapse() = c.collapse()

    override fun stop(runKey: String) {
        TaskService.cancel(c.context, runKey)
    }

    override fun takeOver(runKey: String) {
        // The wait key is null when the controller finds no run for this key or the run has no
        // takeover; the card collapses either way.
        TaskService.takeOver(c.context, c.runFor(runKey)?.takeover?.waitKey, runKey)
        collapse()
    }

    override fun resume(runKey: String) {
        TaskService.resume(c.context, runKey)
    }

    override fun answer(runKey: String, text: String) {
        TaskService.answer(c.context, text, runKey)
    }

    override fun approve(runKey: String, requestKey: Int) {
        TaskService.approve(c.context, requestKey, runKey)
    }

    override fun decline(runKey: String, requestKey: Int) {
        TaskService.decline(c.context, requestKey, runKey)
    }

    override fun openMika(conversationId: String) {
        c.open(conversationId)
        collapse()
    }

    override fun zoom(on: Boolean) = c.zoom(on)

    override fun openInput() = c.openInput()
    override fun draft(text: String) {
        // Only the draft changes here; copy keeps the rest of the input state, such as an attached
        // screen.
        c.inputUi = c.inputUi.copy(draft = text)
    }

    override fun send() = c.send()
    override fun freshChat(fresh: Boolean) = c.freshChat(fresh)
    override fun loadEarlier() = c.loadEarlier()
    override fun captureScreen() = c.captureForCard()
    override fun dropScreen() {
        c.inputUi = c.inputUi.copy(screen = null)
    }

    override fun closeKeptPage() {
        // The close is tagged as user-made before the card collapses.
        c.keeper.close(KeptPageClose.User)
        collapse()
    }

    override fun hideCapsule() {
        // Turning the capsule mode Off is followed by a long toast with the hint text.
        c.flags.setCapsuleMode(CapsuleMode.Off)
        Toast.makeText(c.context, CardCopy.hiddenHint(), Toast.LENGTH_LONG).show()
    }
}
