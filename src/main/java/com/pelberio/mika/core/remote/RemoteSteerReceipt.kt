package com.pelberio.mika.core.remote

/** A queued steer: the task and the message id its steer entry will carry. */
data class RemoteSteerReceipt(val taskId: String, val messageId: String)
