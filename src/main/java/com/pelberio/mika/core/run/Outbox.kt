/*
 * Sends each delivery through its channel and persists its progress: Pending, then Attempting just
 * before the transport call, then the send outcome. One mutex serializes all deliver calls. A
 * retry that finds Attempting marks the record Uncertain instead of sending again, and any state
 * other than Pending is returned unchanged.
 */
package com.pelberio.mika.core.run

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Durable outbox for channel deliveries. A crash may leave a delivery uncertain,
 * but retrying the same delivery id never silently sends a second transport
 * request after the Attempting marker has been persisted.
 */
class Outbox(private val store: OutboxStore = MemoryOutboxStore()) {
    private val lock = Mutex()

    suspend fun deliver(channel: Channel, peer: ChannelPeer, delivery: Delivery): DeliveryRecord = lock.withLock {
        require(peer.channelId == channel.id)
        val existing = store.get(delivery.id)
        val record = when {
            existing != null -> {
                // A reused id must carry the same peer and delivery, otherwise require throws
                // IllegalArgumentException.
                require(existing.peer == peer && existing.delivery == delivery) { "delivery id used for different content" }
                // Attempting here means an earlier call stopped between the marker and its result,
                // so the send may already have happened.
                if (existing.state == DeliveryState.Attempting) {
                    val uncertain = existing.copy(state = DeliveryState.Uncertain)
                    store.save(uncertain)
                    return uncertain
                }
                if (existing.state != DeliveryState.Pending) return existing
                existing
            }
            else -> DeliveryRecord(peer, delivery, DeliveryState.Pending).also(store::save)
        }
        // A dead peer fails the record without calling send.
        if (!channel.isAlive(peer)) {
            val failed = record.copy(state = DeliveryState.Failed)
            store.save(failed)
            return failed
        }
        // The marker is stored before send so a later retry can tell an attempt was started.
        store.save(record.copy(state = DeliveryState.Attempting))
        val state = try {
            when (channel.send(peer, delivery)) {
                SendOutcome.Delivered -> DeliveryState.Delivered
                SendOutcome.Failed -> DeliveryState.Failed
                SendOutcome.Uncertain -> DeliveryState.Uncertain
            }
        } catch (cancelled: CancellationException) {
            // Cancellation propagates without a final save, leaving the Attempting marker stored.
            throw cancelled
        } catch (_: Throwable) {
            // An unexpected exception means success was not observed.
            DeliveryState.Uncertain
        }
        val done = record.copy(state = state)
        store.save(done)
        return done
    }

    fun pendingRecovery(): List<DeliveryRecord> = store.all().filter { it.state == DeliveryState.Pending }

    /**
     * Attempting records are included because their send may or may not have happened.
     */
    fun uncertain(): List<DeliveryRecord> = store.all().filter { it.state == DeliveryState.Attempting || it.state == DeliveryState.Uncertain }

    fun get(id: String): DeliveryRecord? = store.get(id)
}
