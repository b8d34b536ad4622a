package com.pelberio.mika.core.remote

/** A steer sent to a remote task, by the message id its sender was given, and how far it got. */
data class RemoteSteer(val messageId: String, val state: String)
