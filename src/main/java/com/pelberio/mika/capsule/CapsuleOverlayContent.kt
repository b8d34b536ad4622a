/*
 * Binds the capsule's composable to the controller. Fade, flash and dock side come from the
 * controller, and taps, screen previews and voice toggles go back to it. Stop and hand-back go
 * straight to TaskService for the shown run.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.Composable

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService

@Composable
internal fun CapsuleOverlayContent(
    controller: CapsuleController,
    note: CapsuleNote?,
    shown: CapsuleView.Shown,
    talking: Boolean,
) {
    // Stop and hand-back do nothing when the view has no run key. Side swapping is off while
    // handed over, and the talk button is left out when the controller cannot talk.
    CapsuleContent(
        view = shown,
        fade = controller.alpha,
        flash = controller.flash,
        onTap = controller::tapCapsule,
        expandLabel = if (note?.opensMika == true) tr(R.string.capsule_voice_open) else if (shown.kind == CapsuleKind.Idle) CapsuleCopy.TALK else CapsuleCopy.EXPAND,
        onSendScreen = controller::previewScreen,
        side = controller.dock.side,
        onSwapSide = if (shown.kind == CapsuleKind.HandedOver) null else controller::swapSide,
        onStop = { shown.runKey?.let { key -> TaskService.cancel(controller.context, key) } },
        onHandBack = { shown.runKey?.let { key -> TaskService.handBack(controller.context, runKey = key) } },
        onCustom = if (controller.canTalk()) controller::toggleTalk else null,
        // Held-to-talk: the capsule shows the live talking state only while voice was started by touch.
        holding = talking && controller.talk.byTouch,
        customLabel = tr(
            if (talking && !controller.talk.byTouch) {
                // The button reads as send only while voice runs without touch; touch-held talking
                // keeps the talk label.
                R.string.capsule_voice_send
            } else {
                R.string.capsule_voice_talk
            },
        ),
    )
}
