/*
 * Feeds the card composable from the controller's current preview bitmap, zoom flag, actions,
 * input state, thread and handle callback, plus the given available height.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

@Composable
internal fun CardOverlayContent(view: CardView, controller: CapsuleController, height: Dp) {
    val previewBitmap = controller.preview
    val now = controller.zoomed
    val cardActions = controller.actions
    // The clock turns a start time, which may be null, into elapsed text through the controller.
    val clock: @Composable (Long?) -> String? = { startedAt -> controller.elapsed(startedAt) }
    val ui = controller.inputUi
    CapsuleCard(
        view = view,
        previewBitmap = previewBitmap,
        drawLive = now,
        actions = cardActions,
        clock = clock,
        ui = ui,
        thread = controller.thread,
        availableHeight = height,
        onHandle = controller::onHandle,
    )
}
