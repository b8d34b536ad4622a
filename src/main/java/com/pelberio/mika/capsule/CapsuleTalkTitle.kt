/*
 * Awaits the idle chat, then sets the talk title only if that wait is still current.
 */
package com.pelberio.mika.capsule

import kotlinx.coroutines.Deferred

internal suspend fun CapsuleController.updateTalkTitle(idle: Deferred<CardView.Chat>) {
    val chat = idle.await()
    // The identity check drops a result once a newer idle has replaced this one.
    if (talk.active && talkIdle === idle) talk.title = CapsuleVoice.title(CapsuleCards.of(model.cardRuns(), follow, chat))
}
