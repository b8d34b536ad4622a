/*
 * Lets the agent look again at earlier screen reads by id. The tool definition asks for an array
 * of one to five positive integer ids. execute looks each id up in the context's stored recalls
 * and turns every match into a JSON entry. Kept PNGs go out as images, with their ids listed in
 * the same order. Unknown ids are reported as a recoverable error that does not count as a
 * failure.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.visual.Recall

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ViewPastScreens : AgentTool {
    override val verb = Verb.ViewPastScreens
    override val risk = Risk.Read
    override val withScreens = true
    override val concurrency = Concurrency.ParallelSafe
    /**
     * The description comes from Prompts with keep set to 20, the same value given to the
     * not-found feedback message below.
     */
    override val def = Prompts.tool("view_past_screens", "keep" to 20).let { desc ->
        ToolDef("view_past_screens", desc,
            mapOf("ids" to buildJsonObject {
                put("type", "array"); put("description", "1-5 screenshotIds from earlier screen reads.")
                put("minItems", 1); put("maxItems", 5)
                put("items", buildJsonObject { put("type", "integer"); put("minimum", 1) })
            }), listOf("ids"))
    }

    override suspend fun execute(arguments: Args, context: ToolContext): ToolExecution {
        // distinct drops repeated ids, so a request for [3, 3, 7] yields at most two entries and
        // attaches no image twice.
        val ids = arguments.intList("ids", 1, 5)!!.distinct()
        val pngs = mutableListOf<ByteArray>()
        val pngIds = mutableListOf<Int>()
        val recalls = context.shots.recalls
        // found follows the order of the requested ids, not the order of the stored recalls.
        val found: List<Recall> = ids.mapNotNull { id -> recalls.firstOrNull { it.id == id } }
        // With ids [2, 9] and only recall 2 stored, found holds 2 and missing holds 9, so ok
        // becomes false.
        val missing = ids.filterNot { id -> found.any { it.id == id } }
        val result = buildJsonObject {
            put("ok", missing.isEmpty())
            put("screenshots", JsonArray(found.map { r ->
                buildJsonObject {
                    put("id", r.id); put("step", r.step); put("app", r.app)
                    // Attach the image when one was kept, otherwise fall back to the element text
                    val png = r.png
                    if (png != null) {
                        // pngs and pngIds are always appended together, so each image sits at the
                        // same index as its recall id.
                        pngs += png; pngIds += r.id; put("imageAttached", true)
                    } else {
                        put("elementsText", r.elementsText)
                    }
                }
            }))
            // Found screenshots are still returned when some ids are missing.
            if (missing.isNotEmpty()) {
                put("missing", JsonArray(missing.map(::JsonPrimitive)))
                put("error", "screenshot_not_found")
                put("message", Feedback.format("recall_not_found", "keep" to 20))
                put("recoverable", true); put("counts_as_failure", false)
            }
        }
        return ToolExecution(result, images = pngs, imageRecallIds = pngIds)
    }
}
