package com.pelberio.mika.core.general

import com.pelberio.mika.core.knowledge.GuideView
import com.pelberio.mika.core.knowledge.toolsNote
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Schema of the optional attachment path argument, e.g. `"references/stations.md"`. */
internal val FILE_PATH = str("Optional relative path of an attachment listed in files, e.g. references/stations.md.")

/** Schema of a search-words argument: a string of 1 to 200 characters. */
internal fun query(description: String) = buildJsonObject {
    // Bounds the search words to 1 to 200 characters, so an empty query is rejected by the schema.
    put("type", "string"); put("description", description)
    put("minLength", 1); put("maxLength", 200)
}

/** Finds skills of [kind] (any kind of [among] when null) matching [query], restricted to [among];
 *  lists name, display, kind and description of each match, never contents. */
internal fun matches(ctx: ToolContext, query: String, kind: String?, among: Set<String>): ToolExecution {
    // Requires skills to be configured; a null there throws before any search runs.
    val found = ctx.config.skills!!.find(query, kind, among = among)
    return ok { put("matches", JsonArray(found.map { info ->
        buildJsonObject {
            put("name", info.name); put("display", info.display)
            put("kind", info.kind); put("description", info.description) } })) }
}

/** Reads a skill file by skill name and optional relative file path, restricted to [among]. The
 *  result carries the content, the skill's files, the version of a personal skill's first file and,
 *  when the bundled scripts are ready, the skill's script source with the state of each script. */
internal suspend fun read(a: Args, ctx: ToolContext, among: Set<String>): ToolExecution {
    val name = a.str("name", max = 200)!!
    val path = a.str("file_path", max = 500)
    val g = ctx.config.skills!!
    // scripts are listed only when the bundled scripts exist and report ready
    val scripts = ctx.scripts
    // Ready gates the script listing, while offered gates only the tools note, so the note can
    // appear without scripts.
    val runnable = scripts != null && scripts.ready()
    // the tools note appears exactly when the scripts are offered
    return when (val view = g.view(name, path, toolsNote(scripts != null && scripts.offered()), among)) {
        is GuideView.Failed -> fail(view.error, view.message)
        is GuideView.Found -> {
            // personal skills have no script source
            val local = view.info.kind != "personal"
            // A personal skill gets an empty source, which keeps props empty and leaves out
            // scriptSource and scripts.
            val src = if (local) g.scriptSource(view.info) else ""
            // Runnable is true only when scripts is non-null, so the assertion holds here.
            val props = if (runnable && src.isNotEmpty()) scripts!!.scripts(src) else emptyList()
            ok {
                put("name", view.info.name); put("kind", view.info.kind)
                put("file", view.file); put("content", view.content)
                put("truncated", view.truncated)
                put("files", JsonArray(view.info.files.map(::JsonPrimitive)))
                // the version of a personal skill, given when its first file is read
                if (!local && view.file == view.info.files.firstOrNull())
                    ctx.config.personalSkills?.get(view.info.name)
                        ?.let { put("version", PersonalSkills.version(it.markdown)) }
                // Both script fields are added together, and only when at least one script is
                // listed.
                if (props.isNotEmpty()) {
                    put("scriptSource", src)
                    put("scripts", JsonArray(props.map { p -> buildJsonObject {
                        // A script without a reason gets no reason key.
                        put("file", p.file); put("runnable", p.runnable); p.reason?.let { put("reason", it) }
                    } })) }
            }
        }
    }
}
