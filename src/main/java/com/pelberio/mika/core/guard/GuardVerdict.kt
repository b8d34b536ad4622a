package com.pelberio.mika.core.guard

enum class Severity { Warn, Stop }

/** A guard's finding about the run's recent actions: [code] names it, [severity] says whether it stops the run. */
data class GuardVerdict(val code: String, val severity: Severity)
