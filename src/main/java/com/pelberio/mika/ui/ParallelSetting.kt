package com.pelberio.mika.ui

import com.pelberio.mika.task.ParallelLimit

/** The parallel-tasks row: the chosen most tasks at once, and what this phone allows. */
data class ParallelSetting(val max: Int, val limit: ParallelLimit)
