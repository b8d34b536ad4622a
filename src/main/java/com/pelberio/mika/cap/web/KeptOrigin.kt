package com.pelberio.mika.cap.web

/** The conversation, run and goal a page is kept for. */
data class KeptOrigin(val conversationId: String, val runId: String?, val goal: String)
