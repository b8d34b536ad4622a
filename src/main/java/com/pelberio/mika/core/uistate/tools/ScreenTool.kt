package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.uistate.ScreenFamily

/** A tool of one screen family doing [action] there: named like `phone_tap`, of that family's capability. */
abstract class ScreenTool(val family: ScreenFamily, private val action: String) : AgentTool {
    override val name: String = family.tool(action)

    override val capability: String? get() = family.id

    /** The tool's description, for this family's screen. */
    protected fun describe(): String = Prompts.tool("screen_$action", "screen" to family.id)
}

/** Where a field action aims: an element by ref (none: the focused field), or a point in pixels, found for [Point.located]. */
sealed class FieldAim {
    data class Ref(val ref: Pair<String, String>?) : FieldAim()

    data class Point(val x: Int, val y: Int, val located: String?) : FieldAim()
}
