package com.pelberio.mika.core.remote

/** The task as a long-poll left it, and whether its status moved during the wait. */
data class RemoteWait(val task: RemoteTask, val changed: Boolean)
