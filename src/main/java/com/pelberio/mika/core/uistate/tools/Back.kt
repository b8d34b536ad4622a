package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.screen

/** The system back on the screen: closes a dialog or the keyboard, or returns to the page before. */
internal class Back(f: ScreenFamily) : ScreenTool(f, "back") {
    override val verb = Verb.Back
    override val routable = f.routable
    override val label = "返回"
    override val risk = Risk.External
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true

    override val def: ToolDef by lazy { ToolDef(name, describe()) }

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution = ctx.action(ctx.screen.back())
}
