package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.DeliveryState
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.run.StoredRun
import com.pelberio.mika.i18n.tr
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Startup recovery for runs a previous process left unfinished.
 *
 * Unfinished runs are marked Interrupted, and each Interrupted run the user has not yet been told
 * about is settled from its delivery record:
 *
 * - no reply or delivery id: the user gets an "interrupted" turn and notice;
 * - no record yet or [DeliveryState.Pending]: the result is delivered;
 * - [DeliveryState.Attempting]: the stored delivery is retried under the same id;
 * - the outcome then either ends the run (delivered), or sends a "failed" or "uncertain" notice.
 */
class RunRecovery(
    private val store: RunStore,
    private val outbox: Outbox,
    private val channel: Channel,
    private val triggers: TriggerOutcomes,
    private val conversations: ConversationStore,
    private val scope: CoroutineScope,
) {
    private val done = AtomicBoolean(false)
    private val lock = Mutex()

    /**
     * Flip unfinished runs to Interrupted, except those whose [RunId] is in [live], start
     * [settleInterrupted] and return the flipped runs. Only the first call does this; later calls
     * return an empty list.
     */
    fun recover(live: Set<RunId> = emptySet()): List<StoredRun> {
        // compareAndSet lets exactly one caller through even under concurrent calls. The rest
        // return an empty list at once, without waiting for the first caller's pass.
        if (!done.compareAndSet(false, true)) return emptyList()
        val interrupted = store.interruptUnfinished(live)
        settleInterrupted()
        return interrupted
    }

    /** Turn orphaned Interrupted runs into user-visible channel records once delivery is settled. */
    fun settleInterrupted() {
        scope.launch {
            // Overlapping settle passes run one at a time, so a run cannot be found untold by two
            // passes and sent two notices.
            lock.withLock {
                // A run whose settle throws is skipped for now and stays untold, so a later
                // settleInterrupted pass retries it.
                store.all()
                    .filter { it.phase == RunPhase.Interrupted && !told(it) }
                    .forEach { run -> runCatching { settle(run) } }
            }
        }
    }

    /**
     * These ids must match those settle sends. Once either notice exists the run counts as told.
     * Delivered runs leave this filter by becoming Ended, not through a notice.
     */
    private fun noticeIds(run: StoredRun): List<String> =
        if (run.reply != null && run.deliveryId != null) {
            listOf("uncertain:${run.deliveryId}", "failed:${run.deliveryId}")
        } else {
            listOf("interrupted:${run.id.value}")
        }

    private fun told(run: StoredRun): Boolean =
        noticeIds(run).any { outbox.get(it) != null }

    private suspend fun settle(run: StoredRun) {
        // Interrupted never books as success for the trigger window.
        run.triggerWindowKey?.let { triggers.interrupted(it, "run interrupted before the result was confirmed") }
        val peer = ChannelPeer("local", "phone-owner", run.threadId)
        val deliveryId = run.deliveryId
        val reply = run.reply
        if (reply == null || deliveryId == null) {
            // This shadows the outer deliveryId and equals the id noticeIds checks, so sending
            // this notice marks the run told.
            val deliveryId = "interrupted:${run.id.value}"
            // The turn is keyed by the same id, so a pass that crashed after appending and before
            // the notice will not append a second turn.
            val turnFilled = conversations.turns(run.threadId).any { it.runId == deliveryId }
            if (!turnFilled) {
                conversations.append(
                    run.threadId,
                    Turn(
                        run.goal,
                        tr(R.string.recover_interrupted_turn),
                        "failed",
                        runId = deliveryId,
                    ),
                )
            }
            outbox.deliver(
                channel,
                peer,
                Delivery.Notice(deliveryId, run.threadId, tr(R.string.recover_interrupted, run.goal.take(40))),
            )
            return
        }
        val record = outbox.get(deliveryId)
        val state = when (val s = record?.state) {
            null, DeliveryState.Pending -> {
                // A Pending record resends its stored delivery unchanged. A Result is built from
                // the saved reply only when there is no record.
                val delivery = record?.delivery
                    ?: Delivery.Result(deliveryId, run.threadId, reply, true, tr(R.string.recovered_result))
                outbox.deliver(channel, peer, delivery).state
            }
            // An interrupted attempt is retried under the same delivery id.
            DeliveryState.Attempting -> outbox.deliver(channel, peer, record!!.delivery).state
            else -> s
        }
        when (state) {
            DeliveryState.Delivered -> finish(run, reply)
            DeliveryState.Failed -> outbox.deliver(
                channel,
                peer,
                Delivery.Notice("failed:$deliveryId", run.threadId, tr(R.string.recover_delivery_failed)),
            )
            // Anything not confirmed delivered or failed is reported as possibly delivered.
            else -> outbox.deliver(
                channel,
                peer,
                Delivery.Notice("uncertain:$deliveryId", run.threadId, tr(R.string.recover_maybe_delivered)),
            )
        }
    }

    private fun finish(run: StoredRun, reply: String) {
        // Ended removes the run from the Interrupted filter, so no later pass settles it again.
        store.save(run.copy(phase = RunPhase.Ended, inFlight = false))
        run.triggerWindowKey?.let {
            // Only an explicit false counts as failure; a null runSucceeded is booked as
            // delivered.
            if (run.runSucceeded == false) triggers.actionFailed(it, reply) else triggers.delivered(it)
        }
    }
}
