package com.pelberio.mika.core.run

/** A way to reach the user (the phone's notifications, a chat bridge, ...). */
interface Channel {
    val id: String
    fun isAlive(peer: ChannelPeer): Boolean
    suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome
}

/** Who is reached on [channelId], and in which conversation. */
data class ChannelPeer(val channelId: String, val peerId: String, val threadId: String)

/** What a run needs to talk to its user: the outbox, the channel and the peer on it. */
data class ChannelInteraction(val outbox: Outbox, val channel: Channel, val peer: ChannelPeer)

/** How one send ended, as far as the channel knows. */
enum class SendOutcome { Delivered, Failed, Uncertain }

enum class DeliveryState { Pending, Attempting, Delivered, Failed, Uncertain }

/** A delivery in the outbox and how far it got. */
data class DeliveryRecord(val peer: ChannelPeer, val delivery: Delivery, val state: DeliveryState)

/** Something sent to the user; [id] keeps a retry from sending it twice. */
sealed class Delivery {
    abstract val id: String
    abstract val threadId: String

    /** A run's answer; [recovered] when it is sent after the run's process died. */
    data class Result(
        val deliveryId: String,
        override val threadId: String,
        val text: String,
        val recovered: Boolean = false,
        val title: String,
    ) : Delivery() {
        override val id get() = deliveryId
    }

    data class Notice(val deliveryId: String, override val threadId: String, val text: String) : Delivery() {
        override val id get() = deliveryId
    }

    data class Ask(val deliveryId: String, override val threadId: String, val text: String) : Delivery() {
        override val id get() = deliveryId
    }

    data class Progress(val deliveryId: String, override val threadId: String, val text: String) : Delivery() {
        override val id get() = deliveryId
    }
}
