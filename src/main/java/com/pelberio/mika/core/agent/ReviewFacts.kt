package com.pelberio.mika.core.agent

/** What a run did that decides how its answer is reviewed: it [acted], acted [outward], or left a change unread. */
data class ReviewFacts(val acted: Boolean, val outward: Boolean, val unreadChange: Boolean)
