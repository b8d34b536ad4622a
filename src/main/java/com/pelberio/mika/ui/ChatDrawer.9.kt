package com.pelberio.mika.ui

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.ui.theme.MikaMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Closes the drawer (snapping when motion is reduced, animating otherwise) and runs [then]
 * right away, without waiting for the drawer to finish closing.
 */
private fun chatWithDrawerCloseDrawer(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    drawerState: DrawerState,
    then: () -> Unit = {},
) {
    scope.launch {
        if (reduceMotion) {
            drawerState.snapTo(DrawerValue.Closed)
        } else {
            drawerState.close()
        }
    }
    // then() runs at once. The close coroutine has only been launched here, so then() must not
    // assume the drawer is already closed.
    then()
}

/** Snaps the drawer shut with no animation and runs [then], used when leaving the chat screen. */
private fun chatWithDrawerLeave(
    scope: CoroutineScope,
    drawerState: DrawerState,
    then: () -> Unit,
) {
    scope.launch { drawerState.snapTo(DrawerValue.Closed) }
    then()
}

/**
 * Back press: when back should leave the app the task goes to the background, otherwise the
 * drawer is closed.
 */
private fun chatWithDrawerOnBack(
    backLeavesApp: Boolean,
    activity: Activity?,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    drawerState: DrawerState,
) {
    if (backLeavesApp) {
        // With no activity nothing happens: the task stays in front and the drawer is not closed.
        activity?.moveTaskToBack(true)
    } else {
        scope.launch {
            if (reduceMotion) {
                drawerState.snapTo(DrawerValue.Closed)
            } else {
                drawerState.close()
            }
        }
    }
}

/**
 * Runs [then] first, then drops the lifted row back to rest and clears the row whose
 * long-press menu is showing.
 */
private fun chatWithDrawerCloseMenu(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, Rect>?>,
    then: () -> Unit = {},
) {
    // The action runs before the lift animation, so its effect starts without waiting for the 140
    // ms drop.
    then()
    scope.launch {
        if (reduceMotion) {
            lift.snapTo(0f)
        } else {
            lift.animateTo(0f, tween(durationMillis = 140, easing = MikaMotion.decelerate))
        }
        // The row is cleared only after lift reaches 0, so the lifted row stays shown while it
        // settles back.
        acting.value = null
    }
}

/** Menu action: toggles the conversation's pinned flag. */
private fun chatWithDrawerOnPin(
    model: ChatViewModel,
    id: String,
    conversation: DrawerConversation,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, Rect>?>,
) {
    chatWithDrawerCloseMenu(scope, reduceMotion, lift, acting) {
        // This flips the pinned value held by this DrawerConversation at the time of the press,
        // not a freshly read one.
        model.setPinned(id, !conversation.pinned)
    }
}

/** Menu action: opens the rename dialog for the conversation. */
private fun chatWithDrawerOnRename(
    conversation: DrawerConversation,
    renaming: MutableState<DrawerConversation?>,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, Rect>?>,
) {
    chatWithDrawerCloseMenu(scope, reduceMotion, lift, acting) {
        renaming.value = conversation
    }
}

/** Menu action: opens the delete dialog together with what deleting would remove. */
private fun chatWithDrawerOnDelete(
    conversation: DrawerConversation,
    model: ChatViewModel,
    id: String,
    deleting: MutableState<Pair<DrawerConversation, DeleteImpact>?>,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, Rect>?>,
) {
    chatWithDrawerCloseMenu(scope, reduceMotion, lift, acting) {
        // The delete impact is worked out once, when the dialog opens. It is not recomputed while
        // the dialog is shown.
        deleting.value = conversation to model.deleteImpact(id)
    }
}

/** Rename dialog save: closes the dialog and renames the conversation if it has an id. */
private fun chatWithDrawerOnRenameSave(
    conversation: DrawerConversation,
    renaming: MutableState<DrawerConversation?>,
    model: ChatViewModel,
    title: String,
) {
    // The dialog closes even when the conversation has no id, in which case nothing is renamed.
    renaming.value = null
    conversation.id?.let { model.renameConversation(it, title) }
}

/** Delete dialog confirm: closes the dialog and deletes the conversation if it has an id. */
private fun chatWithDrawerOnDeleteConfirm(
    conversation: DrawerConversation,
    model: ChatViewModel,
    deleting: MutableState<Pair<DrawerConversation, DeleteImpact>?>,
) {
    // The dialog closes even without an id, and then nothing is deleted.
    deleting.value = null
    conversation.id?.let { model.deleteConversation(it) }
}
