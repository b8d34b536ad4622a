package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.SystemActionResult
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class AlarmCheckTest {
    @Test
    fun theNextAlarmTheSystemReportsDecidesTheStatus() {
        val now = ZonedDateTime.of(2026, 3, 2, 8, 0, 0, 0, ZoneOffset.UTC)
        fun check(next: Long?, readable: Boolean = true) =
            AlarmCheck.of(7, 0, SystemActionResult(ActionResult.Ok(), next, readable), ZoneOffset.UTC, now.toInstant().toEpochMilli())
        assertEquals(AlarmCheck.Status.VERIFIED, check(now.plusDays(1).withHour(7).toInstant().toEpochMilli()))
        assertEquals(AlarmCheck.Status.EARLIER_FIRST, check(now.withHour(22).toInstant().toEpochMilli()))
        assertEquals(AlarmCheck.Status.NOT_SEEN, check(null))
        assertEquals(AlarmCheck.Status.UNKNOWN, check(null, readable = false))
    }
}
