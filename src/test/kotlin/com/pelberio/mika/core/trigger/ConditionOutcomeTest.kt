package com.pelberio.mika.core.trigger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A trigger's condition check ends with the JSON TaskService.startTrigger asks for; only that decides. */
class ConditionOutcomeTest {
    @Test
    fun theChecksJsonDecidesAndAnythingElseIsAnError() {
        assertEquals(ConditionOutcome.Met("price 9.99"),
            ConditionOutcome.parse("Checked the shop.\n{\"met\": true, \"evidence\": \"price 9.99\"}"))
        assertEquals(ConditionOutcome.NotMet(""), ConditionOutcome.parse("{\"met\":false}"))
        for (answer in listOf("It is met.", "{\"met\": \"maybe\"}", "{met: true")) {
            assertTrue(answer, ConditionOutcome.parse(answer) is ConditionOutcome.Error)
        }
    }
}
