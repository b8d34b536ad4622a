/*
 * Lists the installed apps for a tool call and, afterwards, records their labels into the evidence
 * log. execute reads the app list, the per-user app copies and the access settings from the phone
 * screen, then returns a flat name list and a detailed "apps" array. In that array, each app's
 * main entry is followed by one entry per copy. observations later reads that same "apps" array
 * back from the result, so the two methods must agree on its key names.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Entry
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.ok
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object ListApps : PhoneTool {
    override val verb = Verb.ListApps
    override val label = "查看已装的 App"
    override val risk = Risk.Read
    override val entry = Entry.Alone
    override val def = ToolDef("phone_list_apps", Prompts.tool("phone_list_apps"))

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val apps = ctx.phone.screen.listApps()
        // Grouping by package lets each listed app find its copies in one lookup; copies of
        // packages absent from listApps are never looked up, so they are left out.
        val appCopies = ctx.phone.screen.appCopies().groupBy { it.packageName }
        // Access is read once, so every entry's flags come from the same snapshot.
        val access = ctx.phone.screen.appAccess.current()
        return ok {
            // Names stay in listApps order, matching the order of the main entries in "apps".
            put("packages", JsonArray(apps.map { (packageName, _) -> JsonPrimitive(packageName) }))
            put(
                "apps",
                JsonArray(apps.flatMap { (packageName, label) ->
                    buildList {
                        add(buildJsonObject {
                            put("package", packageName)
                            put("label", label)
                            put("blocked", packageName in access.blocked)
                            put("screenShareAllowed", packageName in access.shareAllowed)
                        })
                        // One extra entry per cloned copy of the app under another user
                        appCopies[packageName].orEmpty().forEach { copy ->
                            add(buildJsonObject {
                                put("package", packageName)
                                put("label", copy.label(label))
                                // The "user" key is what marks an entry as a copy; observations
                                // relies on it.
                                put("user", copy.userId)
                            })
                        }
                    }
                }),
            )
        }
    }

    override fun observations(args: JsonObject, result: ToolExecution, log: EvidenceLog): List<Observation> {
        // Only results whose "ok" is true are read.
        if (result.content["ok"] != JsonPrimitive(true)) return emptyList()
        (result.content["apps"] as? JsonArray)?.forEach { element ->
            val app = element as? JsonObject ?: return@forEach
            // Skipping copies keeps a copy's label from overwriting the main label; if a package
            // appeared twice as a main entry, the later label would win.
            if ("user" in app) return@forEach
            val packageName = (app["package"] as? JsonPrimitive)?.contentOrNull ?: return@forEach
            val label = (app["label"] as? JsonPrimitive)?.contentOrNull ?: return@forEach
            log.appLabels[packageName] = label
        }
        // The only effect is filling log.appLabels; no observations are produced.
        return emptyList()
    }
}
