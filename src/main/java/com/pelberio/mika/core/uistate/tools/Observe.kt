package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.session

/** A numbered read of the screen: its elements with refs and a screenshot. */
internal class Observe(f: ScreenFamily) : ScreenTool(f, "observe") {
    override val verb = Verb.Observe
    override val label = "查看屏幕"
    override val risk = Risk.Read
    override val def: ToolDef by lazy { ToolDef(name, describe()) }

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution = ctx.session.observe(tree = true)
}

/** The screen's elements with refs, without a screenshot. */
internal class ListElements(f: ScreenFamily) : ScreenTool(f, "list_elements") {
    override val verb = Verb.ListElements
    override val label = "列出元素"
    override val risk = Risk.Read
    override val def: ToolDef by lazy { ToolDef(name, describe()) }

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution = ctx.session.observe(tree = true, screenshot = false)
}
