package com.pelberio.mika.task

import com.pelberio.mika.ui.ToolLabels

/**
 * Turns a tool name into its display label for the stop summary.
 */
internal fun labelOf(labels: ToolLabels): (String) -> String = labels::label
