/*
 * Lists, switches or closes browser tabs through the web handle taken from the tool context, and
 * turns each outcome into a JSON reply and later into observation facts. execute dispatches on the
 * action and reports unknown tabs as a tab_not_found failure. A successful switch or close clears
 * the session's last snapshot. logTarget and observations run afterwards on the call's arguments
 * and result, and only successful replies that carry tab titles produce a fact.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.failCode
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.session

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * web_tabs — lists the loaded tabs, switches to one, or closes one.
 */
object Tabs : WebTool {
	override val verb = Verb.Tabs
	override val label = "切换网页标签"
	override val risk = Risk.Write
	override val logged = true

	override val def: ToolDef =
		ToolDef(
			name = "web_tabs",
			description = Prompts.tool("web_tabs"),
			properties =
				mapOf(
					"action" to
						str(
							"What to do.",
							enum = listOf("list", "switch", "close"),
						),
					"tabId" to
						str(
							"Tab to switch to or close; required for switch and close.",
						),
				),
			required = listOf("action"),
		)

	override suspend fun execute(
		args: Args,
		ctx: ToolContext,
	): ToolExecution {
		// action is the only required parameter, so a missing value throws here instead of
		// reaching the when.
		val action = args.str("action")!!
		val tabId = args.str("tabId", max = 200)
		val web = ctx.web!!

		return when (action) {
			"list" -> {
				val tabs = web.tabs()
				ok {
					put(
						"tabs",
						JsonArray(
							tabs.map { tab ->
								buildJsonObject {
									put("tabId", tab.tabId)
									put("title", tab.title)
									put("url", tab.url)
									put("current", tab.current)
								}
							},
						),
					)
				}
			}

			"switch" -> {
				// The lambda throws ArgError itself, so the caller sees an argument error rather
				// than IllegalArgumentException.
				requireNotNull(tabId) { throw ArgError("tabId", "required for switch") }
				val tab = try {
					web.switchTab(tabId)
				} catch (e: WebTabHandedOver) {
					// Returns from execute at once, so the snapshot is left untouched when the tab
					// was handed over.
					return failCode("handed_over")
				}
				// A null result means no loaded tab has that id.
				if (tab == null) {
					fail("tab_not_found", Feedback.format("tab_not_found", "id" to tabId))
				} else {
					// The shown page changed, so the old snapshot is stale.
					ctx.session.lastSnapshot = null
					ok {
						put("tabId", tab.tabId)
						put("title", tab.title)
						put("url", tab.url)
					}
				}
			}

			"close" -> {
				requireNotNull(tabId) { throw ArgError("tabId", "required for close") }
				// closeTab reports false for an unknown id, which gives the same tab_not_found
				// failure as switch.
				val closed = web.closeTab(tabId)
				if (!closed) {
					fail("tab_not_found", Feedback.format("tab_not_found", "id" to tabId))
				} else {
					// Cleared even when the closed tab was not the current one.
					ctx.session.lastSnapshot = null
					ok { put("closed", tabId) }
				}
			}

			else -> throw ArgError("action", "must be list, switch or close")
		}
	}

	/**
	 * Gives "switch t3" for a switch, or just "list" when tabId is absent.
	 */
	override fun logTarget(
		o: JsonObject,
		r: ToolExecution,
		ctx: ToolContext,
	) = listOfNotNull(o.argStr("action"), o.argStr("tabId")).joinToString(" ")

	override fun observations(
		o: JsonObject,
		r: ToolExecution,
		log: EvidenceLog,
	): List<Observation> {
		val content = r.content
		// Failed calls never yield observations.
		if (content["ok"] != JsonPrimitive(true)) return emptyList()

		// LIST carries the whole tab list; SWITCH carries the one tab you landed on. Normalise both to a
		// list so the observation below reads the same either way.
		val tabs = content["tabs"] as? JsonArray
		// A close reply has no title, so it produces no line. For example,
		// {"ok":true,"closed":"t3"} leaves lines empty.
		val entries = tabs?.filterIsInstance<JsonObject>() ?: listOf(content)

		val lines = entries.mapNotNull { tab ->
			val title = (tab["title"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
			val id = (tab["tabId"] as? JsonPrimitive)?.contentOrNull
			val url = (tab["url"] as? JsonPrimitive)?.contentOrNull
			"标签 $id:网址 $url,网页标题「$title」"
		}
		// Empty lines pass null to webFact. Otherwise the entries are joined one per line under a
		// header made from the tool's name.
		return listOfNotNull(webFact(lines.takeIf { it.isNotEmpty() }?.joinToString("\n", prefix = "$name:\n")))
	}
}
