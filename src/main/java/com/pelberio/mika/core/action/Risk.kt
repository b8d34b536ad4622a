package com.pelberio.mika.core.action

/** How much approval a call's effect needs, from reading to something that cannot be undone. */
enum class ActionRisk { Read, Change, External, Irreversible }

/** The approval risk a tool declares for its calls. */
data class Risk(val level: ActionRisk)
