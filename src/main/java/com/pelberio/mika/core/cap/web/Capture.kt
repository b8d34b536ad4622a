/*
 * Lists recent captured network responses, or returns a single captured response with its body
 * when an `id` is given. `execute` branches on `id`. The detail path redacts the url and body,
 * truncates the body to `maxChars`, and attaches an observation built from the redacted text. The
 * list path filters captures, shows at most the last 50 and reports the full count. Both paths
 * share `putResponseFields` for metadata, and web-tab failures are mapped to fixed error codes.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.CAPTURE_UNTRUSTED
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 网络响应捕获。只读但**读的是不可信数据** → 后置观察门控。
 * 无 `id`:列最近捕获;有 `id`:取该条响应及其 body。
 */
internal object Capture : WebTool {
    override val verb = Verb.Capture
    override val label = "查看网页收到的数据"
    override val risk = Risk.Read
    override val def = ToolDef(
        "web_capture",
        Prompts.tool("web_capture", "list_max" to 50),
        mapOf(
            "id" to str("id from a previous list, to get that response with its body."),
            "urlContains" to str("Only responses whose url contains this text."),
            "method" to str("Only this HTTP method, e.g. GET or POST."),
            "sinceLastAction" to buildJsonObject {
                put("type", "boolean")
                put("description", "Only requests sent since the last tap/type/navigate on the page (default false).")
            },
            "maxChars" to int("Body characters to return, 1-60000 (default 20000).", 1, 60000),
        ),
    )

    override suspend fun execute(
        arguments: Args,
        ctx: ToolContext,
    ): ToolExecution {
        val id = arguments.str("id", max = 200)
        val urlContains = arguments.str("urlContains", max = 500)
        val method = arguments.str("method", max = 20)
        val sinceLastAction = arguments.bool("sinceLastAction", false)
        // Unset `maxChars` falls back to 20000, so a body longer than that is cut unless the
        // caller raises the limit, up to 60000.
        val maxChars = (arguments.int("maxChars", 1, 60000)) ?: 20000
        val web = ctx.web!!
        return try {
            if (id != null) {
                // An unknown `id` returns early with `capture_not_found`, so no observation is
                // attached.
                val resp =
                    web.capture(id)
                        ?: return fail(
                            "capture_not_found",
                            Feedback.format("capture_not_found", "id" to id),
                        )
                val network = Redactor.network(resp.url, resp.body) // 敏感值擦除
                val body = network.body
                // 观察文本按已脱敏的 url/body 构造
                val obs = body?.let { webRead("网络响应(${network.url},HTTP ${resp.status})\n${it.take(maxChars)}", network.url) }
                ok {
                    putResponseFields(resp)
                    if (body != null) {
                        // Example: with a 25000-character body and `maxChars` 20000, the first
                        // 20000 characters are kept, followed by a note saying 5000 more
                        // characters were dropped.
                        val truncated = body.length > maxChars
                        put(
                            "body",
                            Untrusted.wrap(
                                if (truncated) {
                                    body.take(maxChars) + "\n…[truncated: " + (body.length - maxChars) + " more characters]"
                                } else {
                                    body
                                },
                            ),
                        )
                        // This flag is also true when the capture itself had already cut the body
                        // (`resp.bodyTruncated`), even if the text fits within `maxChars`.
                        put("truncated", truncated || resp.bodyTruncated)
                        // The risk check scans the whole redacted body, not the truncated text, so
                        // markers past `maxChars` still set `riskControl` and the hint.
                        WebBarrier.apiRisk(body)?.let { rc ->
                            put("riskControl", rc)
                            put("hint", Feedback.get("capture.risk_control"))
                        }
                    } else {
                        // When there is no body, the capture's own note is used, or the literal
                        // "unavailable" if it has none.
                        put("bodyNote", resp.bodyNote ?: "unavailable")
                    }
                }.observing(obs)
            } else {
                val all = web.captures(urlContains, method, sinceLastAction)
                // At most 50 entries are shown, taken from the end of the list in whatever order
                // `captures` returns. Example: 80 matches show 50 entries with `total` 80.
                val shown = all.takeLast(50)
                ok {
                    put("responses", JsonArray(shown.map { r -> buildJsonObject { putResponseFields(r) } }))
                    put("total", all.size)
                    // The untrusted-data note is added only when at least one response is listed.
                    if (shown.isNotEmpty()) put("note", CAPTURE_UNTRUSTED)
                }
            }
        } catch (_: DevtoolsUnavailable) {
            // Each web-tab failure becomes its own failure code instead of propagating out of the
            // tool.
            failCode("devtools_unavailable")
        } catch (_: WebTabCrashed) {
            failCode("tab_crashed")
        } catch (_: WebTabHandedOver) {
            failCode("handed_over")
        } catch (_: WebDialogOpen) {
            failCode("dialog_open")
        }
    }

    /** 一条响应的元信息字段(列表/详情共用;url 经敏感值擦除)。 */
    private fun JsonObjectBuilder.putResponseFields(r: CapturedResponse) {
        put("id", r.id)
        // The url is redacted here as well, so list entries and detail results both carry the
        // scrubbed url.
        put("url", Redactor.network(r.url).url)
        put("method", r.method)
        put("type", r.type)
        put("state", r.state.wire)
        // Optional fields are written only when present, and `fromCache` appears only when true,
        // so consumers must treat missing keys as absent values.
        r.status?.let { put("status", it) }
        r.mime?.let { put("mime", it) }
        r.size?.let { put("size", it) }
        if (r.fromCache) put("fromCache", true)
        r.error?.let { put("error", it) }
    }
}
