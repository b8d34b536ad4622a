package com.pelberio.mika.settings

import com.pelberio.mika.core.action.ApprovalSettings
import com.pelberio.mika.core.gate.ConfirmationGate

/** Approval mode for one run; [gate] exists only for runs that did not start autonomous. */
class RunApproval(startAutonomous: Boolean) : ApprovalSettings {
    val startedAutonomous = startAutonomous
    /**
     * Volatile so that a set() from one thread is seen by autonomous() on another.
     */
    @Volatile private var auto = startAutonomous
    override fun autonomous(): Boolean = auto
    fun set(autonomous: Boolean) { auto = autonomous }
    /**
     * Each call returns a new gate, and still null for a run that started autonomous even if later
     * switched off.
     */
    fun gate(): ConfirmationGate? = if (startedAutonomous) null else ConfirmationGate()
}
