package com.pelberio.mika.capsule

import androidx.compose.runtime.Composable

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService

/**
 * The hint favours a note that opens Mika; without one, Idle gets TALK and every other kind gets
 * EXPAND.
 */
@Composable
internal fun CapsuleOverlayContent(
    controller: CapsuleController,
    note: CapsuleNote?,
    shown: CapsuleView.Shown,
    talking: Boolean,
) {
    // HandedOver gets no side toggle. Cancel and hand-back do nothing when shown has no runKey.
    CapsuleContent(
        content = shown,
        ray = controller.alpha,
        flash = controller.flash,
        onTap = controller::tapCapsule,
        expandHint = if (note?.opensMika == true) tr(R.string.capsule_voice_open) else if (shown.kind == CapsuleKind.Idle) CapsuleCopy.TALK else CapsuleCopy.EXPAND,
        onPreview = controller::previewScreen,
        onSide = controller.dock.side,
        onToggleSide = if (shown.kind == CapsuleKind.HandedOver) null else controller::swapSide,
        onCancelTurn = { shown.runKey?.let { key -> TaskService.cancel(controller.context, key) } },
        onHandBack = { shown.runKey?.let { key -> TaskService.handBack(controller.context, turnKey = key) } },
        onTalk = if (controller.canTalk()) controller::toggleTalk else null,
        // Held-to-talk: the capsule shows the live talking state only while voice was started by touch.
        talking = talking && controller.talk.byTouch,
        talkLabel = tr(
            if (talking && !controller.talk.byTouch) {
                // Voice running without a touch start offers send; otherwise the label is talk.
                R.string.capsule_voice_send
            } else {
                R.string.capsule_voice_talk
            },
        ),
    )
}
