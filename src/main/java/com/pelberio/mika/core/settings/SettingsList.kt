/*
 * Offers the model a read-only, parallel-safe tool, taking no arguments, that reports every
 * setting the SelfConfig port returns. The tool is offered only when the context's config holds a
 * SelfConfig. Without that check, execute would throw, because port() fails on a null one. Each
 * Option becomes one JSON object in a "settings" array, in the order options() returns them.
 */
package com.pelberio.mika.core.settings

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.ok

import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Lists the current settings with their keys, labels, values and, where there are any, the
 * allowed choices.
 */
object SettingsList : AgentTool {
    override val verb = Verb.SettingsList
    override val label = "查看设置"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    override val def = ToolDef(
        name = SETTINGS_LIST,
        description = Prompts.tool(SETTINGS_LIST),
        properties = emptyMap(),
        required = emptyList(),
    )

    /**
     * This is the same null test that port() enforces with checkNotNull, so execute only runs once
     * a SelfConfig is present.
     */
    override fun available(ctx: ToolContext) = ctx.config.selfConfig != null

    override suspend fun execute(a: Args, ctx: ToolContext) = ok {
        putJsonArray("settings") {
            port(ctx).options().forEach { opt ->
                addJsonObject {
                    put("key", opt.key)
                    put("label", opt.label)
                    put("value", opt.value)
                    // A setting with no fixed choices has no "choices" key at all, so the model
                    // sees only its key, label and value.
                    if (opt.choices.isNotEmpty()) putJsonArray("choices") { opt.choices.forEach { add(it) } }
                }
            }
        }
    }
}
