package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.JudgedOutcome

/**
 * Writes the outcome to both the recorded run and the conversation turn.
 * Only the turn update is guarded; its failure is logged.
 */
internal suspend fun TaskRun.settleOutcome(
    kit: TaskRun.LearnKit,
    runId: String,
    judged: JudgedOutcome,
    conversations: ConversationStore,
) {
    // This append sits outside the try, so its failure propagates and the turn is left unchanged.
    // A null store skips it.
    kit.runStore?.append(runId, judged.event(System.currentTimeMillis()))
    try {
        conversations.updateTurn(conversationId, runId) { turn ->
            // The turn's outcome is its answer, which the chat shows; the judgement goes beside it.
            turn.copy(result = judged.outcome.wire)
        }
    } catch (t: Throwable) {
        Log.w("MikaTask", "could not save run outcome", t)
    }
}
