/*
 * Compares the system's reported next alarm with a requested hour and minute, using a zone and
 * clock that default to the device zone and the current time. An unreadable source or an absent
 * alarm settles the status at once; otherwise the next alarm is matched against the target's next
 * occurrence.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.uistate.SystemActionResult
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * 按系统报告的下一枚闹钟核验某个时分的闹钟：
 * - verified            : 下一枚闹钟的时分对上。
 * - earlier_alarm_first : 下一枚闹钟早于目标时分的下一次出现。
 * - not_seen            : 没有下一枚闹钟，或它既不对上也不更早。
 * - unknown             : 闹钟来源不可读。
 */
internal object AlarmCheck {

    /** 核验结果；wire 是对外使用的字符串形式。 */
    enum class Status(val wire: String) {
        VERIFIED("verified"),
        EARLIER_FIRST("earlier_alarm_first"),
        NOT_SEEN("not_seen"),
        UNKNOWN("unknown"),
    }

    fun of(
        hour: Int,
        minute: Int,
        res: SystemActionResult,
        zone: ZoneId = ZoneId.systemDefault(),
        now: Long = System.currentTimeMillis(),
    ): Status {
        if (!res.alarmReadable) return Status.UNKNOWN
        val nextMs = res.nextAlarmAfter ?: return Status.NOT_SEEN
        val next = Instant.ofEpochMilli(nextMs).atZone(zone)
        // Only the hour and minute are compared, not the date, so a matching alarm several days
        // away still counts as verified.
        if (next.hour == hour && next.minute == minute) return Status.VERIFIED
        val targetMs = nextOccurrence(hour, minute, Instant.ofEpochMilli(now).atZone(zone))
        // With now at 09:00 and a target of 07:30, the target is tomorrow at 07:30. A next alarm
        // today at 22:00 gives EARLIER_FIRST, while tomorrow at 08:00 gives NOT_SEEN.
        return if (nextMs < targetMs) Status.EARLIER_FIRST else Status.NOT_SEEN
    }

    /** 目标时分的下一次出现：今天还没到则取今天，否则(含恰好此刻)取次日。 */
    private fun nextOccurrence(hour: Int, minute: Int, now: ZonedDateTime): Long {
        // Seconds of now still count. At 07:30:20 with a target of 07:30, t is 07:30:00, which is
        // not after now, so the target moves to tomorrow.
        var t = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        if (!t.isAfter(now)) t = t.plusDays(1)
        return t.toInstant().toEpochMilli()
    }
}
