package com.pelberio.mika.core.settings

import com.pelberio.mika.core.tool.ToolContext

/**
 * The seam by which the model reads and changes the app's own settings. It names no setting:
 * it hands back a list of [Option]s and takes a key plus a value.
 */
interface SelfConfig {
    /** The current settings, as the model would name them. */
    fun options(): List<Option>

    /**
     * Apply one setting. Null means it was applied; otherwise the string says what was wrong
     * with it, addressed to the model.
     */
    fun set(key: String, value: String): String?

    /**
     * One setting as the model sees it. [choices] is empty when the value is not picked from
     * a fixed list.
     */
    data class Option(
        val key: String,
        val label: String,
        val value: String,
        val choices: List<String> = emptyList(),
    )
}

/**
 * Throws IllegalStateException when selfConfig is null. Both settings tools report available()
 * only when it is set.
 */
internal fun port(ctx: ToolContext): SelfConfig =
    checkNotNull(ctx.config.selfConfig) { "settings tools are only offered when the user allows it" }

/** The tool names. */
const val SETTINGS_LIST = "settings_list"
/**
 * Each name is both what the model calls and the key Prompts.tool uses for that tool's
 * description.
 */
const val SETTINGS_SET = "settings_set"
