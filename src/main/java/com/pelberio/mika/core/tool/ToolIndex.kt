package com.pelberio.mika.core.tool

/** The run's tools by name. */
class ToolIndex(tools: List<ToolInfo>) {
    private val byName: Map<String, ToolInfo> = tools.associateBy { it.name }

    val names: List<String> get() = byName.keys.toList()

    operator fun get(name: String): ToolInfo? = byName[name]

    fun verb(name: String?): Verb? = name?.let { byName[it]?.verb }

    /** The name of the tool doing [verb], on [surface] when given (its capability). */
    fun nameOf(verb: Verb, surface: String? = null): String? =
        byName.values.firstOrNull { it.verb == verb && (surface == null || it.capability == surface) }?.name
}
