package com.pelberio.mika.settings

import com.pelberio.mika.core.shell.BuiltinShellStatus

/** Which of the phone's setup problems stand in the way, and what they block. */
object Prerequisites {

    /** [problems] in the order they are shown; [blockers] are those that stop a task from starting. */
    data class Check(val problems: List<Problem>, val blockers: Set<Problem>, val hasModel: Boolean) {
        val canStartTask: Boolean get() = hasModel && blockers.isEmpty()

        /** Mika can work the phone: its screen reader runs and the phone helper is connected. */
        val phoneReady: Boolean get() = problems.none { it !is Problem.FocusMayLeak }
    }

    fun check(status: SystemStatus, hasModel: Boolean): Check {
        val problems = buildList {
            if (status.accessibility != AccessibilityState.On) add(Problem.Accessibility)
            if (status.sdkInt < 31) {
                add(Problem.SystemTooOld)
            } else {
                if (status.builtinShell != BuiltinShellStatus.Running) add(Problem.PhoneHelper(status.builtinShell))
                // Apps launched on the agent's display get their own focus only from Android 14.
                if (status.sdkInt < 34) add(Problem.FocusMayLeak)
            }
        }
        // Without its screen reader Mika can do nothing at all on the phone.
        return Check(problems, problems.filterIsInstance<Problem.Accessibility>().toSet(), hasModel)
    }
}
