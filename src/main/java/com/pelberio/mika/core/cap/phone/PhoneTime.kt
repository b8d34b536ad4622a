package com.pelberio.mika.core.cap.phone

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Week days as phone_set_alarm takes them; a day's number is its position plus one (MON = 1). */
internal val WEEKDAYS = listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")

private val LOCAL_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

/** [epochMs] as local date-time text, the form the phone tools take times in. */
internal fun local(epochMs: Long): String = LOCAL_TIME.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))

/** Event times as phone_add_calendar_event takes them. */
internal object CalendarTime {
    private const val HOUR_MS = 3_600_000L
    private const val DAY_MS = 24 * HOUR_MS

    /** `yyyy-MM-ddTHH:mm` in [zone], or with [allDay] a date `yyyy-MM-dd` as its first moment; null when malformed. */
    fun parse(text: String, allDay: Boolean, zone: ZoneId): Long? = runCatching {
        val t = text.trim()
        if (allDay) LocalDate.parse(t).atStartOfDay(zone) else LocalDateTime.parse(t).atZone(zone)
    }.getOrNull()?.toInstant()?.toEpochMilli()

    /** An event given no end lasts an hour, or the whole day when [allDay]. */
    fun defaultEnd(startMs: Long, allDay: Boolean): Long = startMs + if (allDay) DAY_MS else HOUR_MS
}
