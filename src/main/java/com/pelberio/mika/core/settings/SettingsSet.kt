/*
 * Applies one setting through the SelfConfig port and reports the result to the model as a write
 * done off screen. Both arguments are checked before the port is touched, and each missing one has
 * its own failure code. Any reason returned by set becomes a bad_value failure. On success the
 * options are read again, so the reply reflects the setting as it now stands.
 */
package com.pelberio.mika.core.settings

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str

import kotlinx.serialization.json.put

/**
 * Changes one setting, off screen. On success it reports the key and the value the setting
 * now reads as.
 */
object SettingsSet : AgentTool {
    override val verb = Verb.SettingsSet
    override val label = "改设置"
    override val risk = Risk.Write
    override val offScreen = true

    override val def = ToolDef(
        name = SETTINGS_SET,
        description = Prompts.tool(SETTINGS_SET),
        properties = mapOf(
            "key" to str("The setting key from settings_list."),
            "value" to str("The new value, one of that setting's choices."),
        ),
        required = listOf("key", "value"),
    )

    /**
     * This matches the checkNotNull in port(), so both port() calls in execute find a SelfConfig.
     */
    override fun available(ctx: ToolContext) = ctx.config.selfConfig != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val key = a.str("key") ?: return fail("missing_key", "Give the setting key from settings_list.")
        val value = a.str("value") ?: return fail("missing_value", "Give the new value.")
        // A null from set means the setting was applied. Any string is passed through unchanged as
        // the failure message, because it is already worded for the model.
        port(ctx).set(key, value)?.let { return fail("bad_value", it) }
        return ok {
            put("key", key)
            // The value is read back rather than echoed, so the reply shows what the setting now
            // reads as. If no option carries this key, the submitted value is reported instead.
            put("value", port(ctx).options().find { it.key == key }?.value ?: value)
        }
    }
}
