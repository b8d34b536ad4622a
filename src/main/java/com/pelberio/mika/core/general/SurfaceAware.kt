/*
 * Adds an optional surface argument to screen tools when the focus state lists more than one
 * screen, and checks a given value against those screens. def(ctx) extends the static def only
 * when two or more surfaces exist. aimAt reads the same argument from the raw JSON. checkSurface
 * rejects ids that focus cannot resolve.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.focus

import kotlinx.serialization.json.JsonObject

/** 螢幕工具實作：有多個螢幕時在 def 加上 surface 欄位，checkSurface 驗證其值。
 *  aimAt 回傳 surface 參數（實際目標螢幕）。 */
interface SurfaceAware : AgentTool {
    companion object {
        // surface 欄位的共用描述。
        const val SURFACE_NOTE =
            "Which screen this is about. Default: the screen your latest screen tool acted on."
    }

    /**
     * With zero or one surface, the static def is returned unchanged, so no surface field appears.
     * With ids a and b, surface is added with those two ids as allowed values, and required stays
     * the same, so the field stays optional.
     */
    override fun def(ctx: ToolContext): ToolDef {
        val ids = ctx.focus.surfaces.map { it.id }
        if (ids.size < 2) {
            return def
        }
        return ToolDef(
            def.name,
            def.description,
            def.properties + ("surface" to str(SURFACE_NOTE, ids)),
            def.required,
        )
    }

    /**
     * Reads surface from the raw arguments without checking it against focus, and gives null when
     * it is absent.
     */
    override fun aimAt(o: JsonObject): String? = o.argStr("surface")

    /**
     * An absent surface passes. A present one must resolve through focus.get, or ArgError lists
     * the current ids joined with |.
     */
    @Throws(ArgError::class)
    fun checkSurface(a: Args, ctx: ToolContext) {
        val s = a.str("surface") ?: return
        if (ctx.focus.get(s) == null) {
            throw ArgError("surface", "must be one of ${ctx.focus.surfaces.joinToString("|") { it.id }}")
        }
    }
}
