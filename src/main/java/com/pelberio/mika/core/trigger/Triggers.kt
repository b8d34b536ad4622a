package com.pelberio.mika.core.trigger

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val CALENDAR_CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** True when a window already exists for this trigger's current due slot. */
fun TriggerDefinition.slotTaken(windows: List<TriggerWindow>): Boolean =
    windows.any { it.triggerId == id && it.dueAtMs == nextAtMs }

/**
 * Returns the first instant strictly after `afterMs` at which `time` (in `zone`) falls on
 * one of `days` (ISO day-of-week values; empty means every day).
 */
fun nextCalendarAt(time: String, zone: String, days: List<Int>, afterMs: Long): Long {
    val clock = LocalTime.parse(time)
    val zoneId = ZoneId.of(zone)
    // Starting from afterMs's own local date lets a later time that same day qualify.
    var date = Instant.ofEpochMilli(afterMs).atZone(zoneId).toLocalDate()
    // Scan at most nine days ahead, enough to reach every weekday.
    repeat(9) {
        // Converted per date, so the zone offset in force on that day applies.
        val at = date.atTime(clock).atZone(zoneId).toInstant().toEpochMilli()
        if (at > afterMs && (days.isEmpty() || date.dayOfWeek.value in days)) return at
        date = date.plusDays(1L)
    }
    // Reached only when days is non-empty yet holds no ISO value from 1 to 7.
    error("calendar schedule has no matching day")
}

fun TriggerDefinition.rescheduledTo(nextAtMs: Long): TriggerDefinition {
    // Without calendarZone, clock is null, so calendarTime is cleared as well.
    val clock = calendarZone?.let { zone ->
        CALENDAR_CLOCK.format(Instant.ofEpochMilli(nextAtMs).atZone(ZoneId.of(zone)))
    }
    return copy(
        enabled = true,
        nextAtMs = nextAtMs,
        calendarTime = if (calendarTime != null) clock else null,
    )
}

/**
 * Returns the next `count` intended fire times the trigger will run at or after
 * `afterMs` — `nextAtMs` itself if it hasn't passed, otherwise the following occurrences.
 */
fun upcoming(def: TriggerDefinition, afterMs: Long, count: Int): List<Long> {
    // A non-positive count returns empty instead of reaching ArrayList with a negative capacity.
    if (count <= 0) return emptyList()
    val out = ArrayList<Long>(count)
    val calTime = def.calendarTime
    val interval = def.intervalMs
    // A calendar trigger needs calendarZone too; the !! below throws without it.
    if (calTime != null) {
        // `nextCalendarAt` searches *strictly after* a baseline, so an equal baseline
        // would skip straight past `nextAtMs`. While it hasn't fired yet, take it as-is;
        // otherwise compute from `afterMs`, then walk forward one occurrence per step so
        // each listed run is the *following* one.
        var cur = if (def.nextAtMs >= afterMs) def.nextAtMs
            else nextCalendarAt(calTime, def.calendarZone!!, def.calendarDays, afterMs)
        repeat(count) {
            out.add(cur)
            cur = nextCalendarAt(calTime, def.calendarZone!!, def.calendarDays, cur)
        }
    } else if (interval != null && interval > 0L) {
        var at = def.nextAtMs
        if (at < afterMs) {
            val missed = (afterMs - at) / interval
            // Lands strictly after afterMs: nextAtMs 1000, interval 300, afterMs 1700 gives missed
            // 2, so at is 1900.
            at += (missed + 1L) * interval
        }
        repeat(count) {
            out.add(at)
            at += interval
        }
    } else {
        // a one-shot — only the single upcoming run
        out.add(def.nextAtMs)
    }
    return out
}
