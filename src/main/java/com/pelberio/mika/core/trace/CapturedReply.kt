package com.pelberio.mika.core.trace

/** A model reply as captured for the trace, with the reason it was cut if it was. */
data class CapturedReply(val text: String, val truncation: String?)
