/*
 * Checks an alarm request, passes it to the system clock as a system action, and builds a result
 * that records the request, a check of the system's readback, and an optional hint. `execute`
 * parses the arguments, calls `ctx.phone.screen.systemAction`, then fills the result inside
 * `systemResult`. `logTarget` and `observations` later read the `ok`, `requested.time`, `check`
 * and `handledBy` fields back out of that JSON. Any renamed key must therefore change in both
 * places.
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
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.tool.strArray
import com.pelberio.mika.core.uistate.SystemAction
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * 把闹钟交给系统时钟。
 *
 * 输入 `hour`+`minute`(必填, 24h)+ 可选 `label` / `days`(MON..SUN, 重复闹钟)
 * / `vibrate`。结果带 `check`(系统回读核对)与 `nextAlarm`(系统报的下一个闹钟)。
 */
internal object SetAlarm : PhoneTool {
    override val verb = Verb.SetAlarm
    override val def = ToolDef(
        name = "phone_set_alarm",
        description = Prompts.tool("phone_set_alarm"),
        properties = mapOf(
            "hour" to int("Hour of day, 0-23 (24-hour clock).", 0, 23),
            "minute" to int("Minute, 0-59.", 0, 59),
            "label" to str("Optional label shown with the alarm."),
            "days" to strArray(
                "Optional repeat days: MON, TUE, WED, THU, FRI, SAT, SUN. Omit for a one-time alarm.",
                7,
            ),
            "vibrate" to bool("Optional: vibrate when it rings."),
        ),
        required = listOf("hour", "minute"),
    )
    override val entry = Entry.Alone
    override val label = "设闹钟"
    override val risk = Risk.Write
    override val logged = true

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val hour = args.int("hour", 0, 23)!!
        val minute = args.int("minute", 0, 59)!!
        // Each entry is trimmed, uppercased and cut to three letters, so " monday" becomes "MON".
        // Its position in `WEEKDAYS` plus one gives a 1-based day number, and an unknown code
        // throws `ArgError` for "days". Duplicates are dropped and the rest sorted, so ["fri",
        // "Mon", "FRI"] ends up as two ascending numbers. If `days` is omitted, the list is empty,
        // which means a one-time alarm.
        val days = args.strList("days", 1, 7)?.map { raw ->
            val code = raw.trim().uppercase(Locale.ROOT).take(3)
            WEEKDAYS.indexOf(code).takeIf { it >= 0 }?.let { it + 1 }
                ?: throw ArgError("days", "items must be MON, TUE, WED, THU, FRI, SAT or SUN")
        }?.distinct()?.sorted().orEmpty()
        val label = args.str("label", max = 100)
        // 只在调用方给了 vibrate 时才传, 否则留给系统默认
        val vibrate = if (args.o["vibrate"] != null) args.bool("vibrate", false) else null

        val result = ctx.phone.screen.systemAction(SystemAction.SetAlarm(hour, minute, label, days, vibrate))
        return systemResult(ctx, result) {
            put("requested", buildJsonObject {
                // Zero-padding gives a fixed "HH:mm" form, so 7 and 5 become "07:05". `time` and
                // the log target later read this string back.
                put("time", "%02d:%02d".format(hour, minute))
                label?.let { put("label", it) }
                // Day numbers are mapped back through `WEEKDAYS[it - 1]`, so the echoed days are
                // the normalized codes, not the caller's raw text.
                if (days.isNotEmpty()) put("days", buildJsonArray { days.forEach { add(WEEKDAYS[it - 1]) } })
            })
            // The status comes from comparing the requested hour and minute with the system
            // result. Its `wire` string is what `observations` later matches against.
            val check = AlarmCheck.of(hour, minute, result)
            put("check", check.wire)
            result.nextAlarmAfter?.let { put("nextAlarm", local(it)) }
            // 核对结果决定提示: 已核实不提示, 系统先响更早的闹钟或未核实时给出提示
            hint(when (check) {
                AlarmCheck.Status.VERIFIED -> null
                AlarmCheck.Status.EARLIER_FIRST ->
                    Feedback.format("alarm.earlier_first", "next" to local(result.nextAlarmAfter!!))
                AlarmCheck.Status.NOT_SEEN, AlarmCheck.Status.UNKNOWN ->
                    Feedback.get("alarm.unconfirmed")
            }, result, replaced = true)
        }
    }

    /** 闹钟时间(本地 "HH:mm"), 取自 requested。 */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = time(r)

    /**
     * Failed results, and results without a stored time, yield no observation. Any `check` value
     * other than the verified wire string, including a missing one, is worded as unverified. A
     * missing `handledBy` falls back to the generic clock app wording.
     */
    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        val time = time(r) ?: return emptyList()
        val outcome = when ((r.content["check"] as? JsonPrimitive)?.contentOrNull) {
            AlarmCheck.Status.VERIFIED.wire -> ",系统报的下一个闹钟就是它"
            else -> ",系统没报出它(未核实)"
        }
        val handledBy = (r.content["handledBy"] as? JsonPrimitive)?.contentOrNull
        return listOf(Observation(ObsKind.Fact, "$name 把 $time 的闹钟交给了 ${handledBy ?: "时钟 App"}$outcome", "phone"))
    }

    // requested 里的闹钟时间 "HH:mm"; 缺失或类型不对时为 null
    private fun time(r: ToolExecution): String? =
        ((r.content["requested"] as? JsonObject)?.get("time") as? JsonPrimitive)?.contentOrNull
}
