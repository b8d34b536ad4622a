/*
 * Validates the model's calendar arguments, converts start and end to epoch milliseconds in the
 * device's default zone, and hands a prefilled AddCalendarEvent system action to the phone screen.
 * All parsing and checks in execute run before the screen call, so a bad argument throws ArgError
 * and nothing is opened. The tool output echoes the parsed arguments under requested. observations
 * later reads that output's ok and handledBy fields to record at most one fact, and logTarget
 * labels the log entry by title.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Entry
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.SystemAction
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * 在系统日历里弹出预填好的新建日程页(标题、时间、地点、备注)，
 * 保存由用户自己点。
 */
internal object AddCalendarEvent : PhoneTool {

    override val verb = Verb.AddCalendarEvent
    override val label = "添加日程"
    override val risk = Risk.Write
    override val entry = Entry.Opens
    override val showsScreenAfter = true
    override val logged = true

    override val def = ToolDef(
        name = "phone_add_calendar_event",
        description = Prompts.tool("phone_add_calendar_event"),
        properties = mapOf(
            "title" to str("Event title."),
            "start" to str("Start as local date-time yyyy-MM-ddTHH:mm (e.g. 2026-11-02T14:30), or a date yyyy-MM-dd with allDay=true."),
            "end" to str("Optional end, same format as start. Defaults to one hour after start (one day for all-day events)."),
            "allDay" to bool("All-day event (default false)."),
            "location" to str("Optional location."),
            "description" to str("Optional notes."),
        ),
        required = listOf("title", "start"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // The !! throws when title is absent; with max it is capped at 200.
        val title = args.str("title", max = 200)!!
        val allDay = args.bool("allDay", default = false)
        val zone = ZoneId.systemDefault()
        // Start and end are parsed with the same allDay flag and zone, so with allDay=true a bare
        // date such as 2026-11-02 is expected. A null from parse becomes an ArgError naming the
        // offending field.
        val startMs = CalendarTime.parse(args.str("start")!!, allDay, zone)
            ?: throw ArgError("start", "must look like 2026-11-02T14:30 (or 2026-11-02 with allDay=true)")
        val endMs = args.str("end")?.let { CalendarTime.parse(it, allDay, zone) ?: throw ArgError("end", "must use the same format as start") }
        // An end equal to start passes; only a strictly earlier end is rejected. When end is
        // omitted, this check is skipped and the end is filled in later from start.
        if (endMs != null && endMs < startMs) throw ArgError("end", "must not be before start")
        ctx.refusedPay = null
        // requested 回显解析后的参数(end 只在调用方给出时才回显)。
        fun parsedArgs() = buildJsonObject {
            put("title", title)
            put("start", local(startMs))
            endMs?.let { put("end", local(it)) }
            if (allDay) put("allDay", true)
        }
        val system = ctx.phone.screen.systemAction(
            SystemAction.AddCalendarEvent(
                title, startMs, endMs ?: CalendarTime.defaultEnd(startMs, allDay), allDay,
                args.str("location", max = 200),
                args.str("description", max = 2000),
            ),
        )
        // appOpened is set only on an Ok result, so a failed launch leaves the flag as it was.
        if (system.result is ActionResult.Ok) ctx.appOpened = true
        return systemResult(ctx, system) {
            put("requested", parsedArgs())
            hint(Feedback.get("calendar.opened"), system, false)
        }
    }

    /**
     * The log target is the title as passed in the call's arguments, or null when it is missing or
     * not a primitive.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        (o["title"] as? JsonPrimitive)?.contentOrNull

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        // A fact is produced only when ok is exactly true and handledBy is present. The fact marks
        // the page as opened but unsaved, because saving is left to the user.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        val by = (r.content["handledBy"] as? JsonPrimitive)?.contentOrNull ?: return emptyList()
        return listOf(
            Observation(ObsKind.Fact, "$name 打开了 $by 的新日程页(还没保存)", "phone"),
        )
    }
}
