package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.nextCalendarAt
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `schedule_task` - makes a plan in this conversation: a task that runs later, once, every so many
 *  minutes, or at a time on days of the week, optionally after a check of a condition and only while
 *  no other task runs. The plan is kept and its alarm set; the Plans page lists it. As with
 *  memory_save, the quote must be the user's own words asking for it, and the task, its reminder
 *  and its condition must not hold specifics the quote does not support. */
internal object ScheduleTask : AgentTool {
    override val verb = Verb.ScheduleTask
    override val label = "安排计划"
    override val risk = Risk.Write
    override val offScreen = true
    override val def = ToolDef(
        "schedule_task", Prompts.tool("schedule_task"),
        mapOf(
            "goal" to str("The task to carry out then, as the user would ask for it."),
            "quote" to str("The user's exact words asking for this plan."),
            "at" to str("Local time of a one-off run, or of the first run with every_minutes: yyyy-MM-dd HH:mm."),
            "every_minutes" to int("Repeat every this many minutes.", 1),
            "time" to str("Repeat at this local time, HH:mm, on days (every day without days)."),
            "days" to buildJsonObject {
                put("type", "array")
                put("description", "With time: the weekdays, 1 = Monday to 7 = Sunday.")
                put("items", int("A weekday.", 1, 7))
            },
            "zone" to str("Time zone of at or time, e.g. Europe/Paris; default the phone's."),
            "reminder" to str("Optional short name the Plans page shows for this plan."),
            "condition" to str("Optional check made first; the task runs only when it holds."),
            "idle_only" to bool("Run only while no other task runs."),
        ),
        listOf("goal", "quote"),
    )

    override fun available(ctx: ToolContext) =
        ctx.config.plans != null && ctx.config.utterances != null && ctx.config.conversationId != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val goal = a.str("goal", max = 1000)!!.trim()
        val quote = a.str("quote", max = 1000)!!
        val reminder = a.str("reminder", max = 100)?.trim()
        val condition = a.str("condition", max = 1000)?.trim()
        val zone = a.str("zone")?.let { z -> runCatching { ZoneId.of(z.trim()) }.getOrNull() ?: throw ArgError("zone", "must be a time zone such as Europe/Paris") }
            ?: ZoneId.systemDefault()
        val at = a.str("at")?.let { t ->
            runCatching { LocalDateTime.parse(t.trim().replace(' ', 'T')).atZone(zone).toInstant().toEpochMilli() }.getOrNull()
                ?: throw ArgError("at", "must be yyyy-MM-dd HH:mm")
        }
        val every = a.int("every_minutes", 1, Int.MAX_VALUE)?.let { it * 60_000L }
        val time = a.str("time")?.trim()?.also { t -> if (runCatching { LocalTime.parse(t) }.isFailure) throw ArgError("time", "must be HH:mm") }
        val days = a.intList("days", 0, 7)?.also { d -> if (d.any { it > 7 }) throw ArgError("days", "must be 1-7") }.orEmpty()
        if (time != null && (at != null || every != null)) throw ArgError("time", "give time, every_minutes or at, not two of them")
        if (time == null && days.isNotEmpty()) throw ArgError("days", "go with time")
        val now = System.currentTimeMillis()
        val next = when {
            time != null -> nextCalendarAt(time, zone.id, days, now)
            every != null -> at ?: (now + every)
            else -> at ?: throw ArgError("at", "give at, every_minutes or time")
        }
        if (next <= now) throw ArgError("at", "must be in the future")

        val conv = ctx.config
        val utterances = conv.utterances!!
        if (!utterances.contains(quote))
            return fail("quote_not_from_user", Feedback.get("plan.quote_not_from_user"), false)
        for (text in listOfNotNull(goal, reminder, condition)) {
            if (utterances.unsupportedSpecifics(text, quote).isNotEmpty())
                return fail("goal_not_from_user", Feedback.get("plan.goal_not_from_user"), false)
        }
        val plan = TriggerDefinition(
            UUID.randomUUID().toString(), goal, conv.conversationId!!, next,
            idleOnly = a.bool("idle_only", false), intervalMs = every,
            calendarTime = time, calendarZone = time?.let { zone.id }, calendarDays = days,
            reminderText = reminder, conditionGoal = condition,
        )
        conv.plans!!(plan)
        return ok {
            put("id", plan.id)
            put("next", CLOCK.format(Instant.ofEpochMilli(next).atZone(zone)))
        }
    }

    private val CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
}
