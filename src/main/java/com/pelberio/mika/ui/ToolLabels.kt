package com.pelberio.mika.ui

import com.pelberio.mika.core.tool.ToolInfo

/** Plain-language names of tool calls, one place for every surface that shows them. */
class ToolLabels(tools: List<ToolInfo>) {
    private val byName = tools.mapNotNull { t -> t.label?.let { t.name to it } }.toMap()

    /** The tool's label, or its name when it has none. */
    fun label(name: String): String = byName[name] ?: name

    operator fun invoke(name: String): String = label(name)
}
