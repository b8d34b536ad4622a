package com.pelberio.mika.task

import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome

/** This phone's own channel: each delivery becomes a notification, results under a fresh result id. */
class LocalChannel(private val send: (Delivery, Int) -> SendOutcome) : Channel {
    override val id = "local"

    override fun isAlive(peer: ChannelPeer) = true

    override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome =
        send(delivery, TaskService.nextResultId())
}
