/*
 * Defines the web upload tool. It declares the argument schema, then checks the ref against the
 * matching recent snapshot and validates each path, first by its shape and then through the
 * context's workspace lookup. The paths go to the web session's upload only after every one of
 * them passes. The result is wrapped by `action`, and `logTarget` records the requested paths.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.risk.GateTarget
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.workspace.WorkspacePathCheck

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

internal object Upload : WebTool {
    override val def =
        ToolDef(
            "web_upload",
            Prompts.tool("web_upload", "max_files" to 10, "workspace" to "/workspace/"),
            mapOf(
                "ref" to str("ref of the file control from the latest web_observe/web_list_elements."),
                "snapshotId" to str("snapshotId of that web_observe/web_list_elements result."),
                "paths" to
                    buildJsonObject {
                        put("type", "array")
                        put("description", "1-10 workspace paths, e.g. /workspace/inbox/photo.jpg.")
                        put("minItems", 1)
                        put("maxItems", 10)
                        put("items", buildJsonObject { put("type", "string") })
                    },
            ),
            listOf("ref", "snapshotId", "paths"),
        )

    override suspend fun execute(
        args: Args,
        ctx: ToolContext,
    ): ToolExecution {
        val ref = args.ref()!!
        // The count bounds of 1 to 10 match the schema's minItems and maxItems. Each path is
        // trimmed before validation, so the trimmed strings are what get checked and uploaded.
        val paths = args.strList("paths", 1, 10)!!.map { it.trim() }

        // ref 若能在该次快照中找到，则必须是 file 输入控件。
        val shown = ctx.session.recentSnapshots.lastOrNull { it.snapshotId == ref.second }
        val el = shown?.elements?.find { it.ref == ref.first }
        if (el != null && el.role != "file") {
            throw ArgError(
                "ref",
                "${ref.first} is a ${el.role}, not a file control; pass the ref of the file input (role file)",
            )
        }

        // 校验：每个路径都是 Workspace 内的真实文件。
        val workspacePath = ctx.workspacePath ?: { _ -> WorkspacePathCheck.Outside }
        for (p in paths) {
            val check =
                // 先拦路径形状：非 /workspace/<sub> 直接判"在 Workspace 外"。
                if (!workspaceShaped(p)) {
                    WorkspacePathCheck.Outside
                } else {
                    workspacePath(p)
                }
            // The loop stops at the first failing path, so later paths are not reported. The call
            // to web.upload happens only when all paths are Ok.
            when (check) {
                WorkspacePathCheck.Outside ->
                    return fail(
                        "path_outside_workspace",
                        Feedback.format("upload.outside", "path" to p, "workspace" to "/workspace/"),
                    )
                WorkspacePathCheck.NotFound ->
                    return fail(
                        "file_not_found",
                        Feedback.format("upload.not_found", "path" to p),
                    )
                WorkspacePathCheck.Ok -> Unit
            }
        }

        val web = ctx.web!!
        val out = web.upload(ref.first, ref.second, paths)
        return action(ctx, out)
    }

    // 路径须形如 /workspace/<sub>：恰 /workspace/ 前缀、无 `//` 连段、无 `.`/`..`/空段。
    // 仅形状校验；其余由上面 workspacePath(p) 判 Ok/NotFound/Outside。
    private fun workspaceShaped(p: String): Boolean {
        // For example, "/workspace/inbox/photo.jpg" leaves the segments "inbox" and "photo.jpg"
        // and passes. "/workspace/a/../b" fails on "..". "/workspace/" leaves one empty segment
        // and fails. A trailing slash, as in "/workspace/a/", also ends in an empty segment and
        // fails.
        if (!p.startsWith("/workspace/") || p.contains("//")) return false
        return p.removePrefix("/workspace/").split('/')
            .none { it == "." || it == ".." || it.isEmpty() }
    }

    override val verb = Verb.Upload
    override val label = "上传文件"
    override val risk = Risk.External
    override val gateTarget = GateTarget.FileControl
    override val logged = true
    override val wideTarget = true

    /**
     * Array elements that are not primitives, or that have null content, are logged as empty
     * strings. If "paths" is missing or not an array, the result is null.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        (o["paths"] as? JsonArray)?.joinToString(", ") { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }
}
