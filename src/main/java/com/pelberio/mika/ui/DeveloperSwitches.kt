package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.i18n.tr

/** One developer switch over [SpeedFlags]: its state and the flags with it turned to a value. */
class DevSwitch(
    val id: String,
    val title: String,
    val subtitle: String,
    val checked: Boolean,
    val change: (Boolean) -> SpeedFlags,
)

/** The developer page's switch groups. */
object DeveloperSwitches {
    fun speed(f: SpeedFlags): List<DevSwitch> = listOf(
        DevSwitch("light-steps", tr(R.string.dev_light_steps), tr(R.string.dev_light_steps_sub), f.lightSteps) { f.copy(lightSteps = it) },
        DevSwitch("structured-compaction", tr(R.string.dev_compaction), tr(R.string.dev_compaction_sub), f.structuredCompaction) { f.copy(structuredCompaction = it) },
    )

    fun experimental(f: SpeedFlags): List<DevSwitch> = listOf(
        DevSwitch("parallel-tasks", tr(R.string.dev_parallel), tr(R.string.dev_parallel_sub), f.parallelTasks) { f.copy(parallelTasks = it) },
    )
}
