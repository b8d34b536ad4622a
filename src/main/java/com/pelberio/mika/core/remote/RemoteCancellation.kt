package com.pelberio.mika.core.remote

/** A cancel request's outcome; [status] is set only when the task had already finished. */
data class RemoteCancellation(val taskId: String, val accepted: Boolean, val status: String? = null)
