package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import kotlin.random.Random

/** Why a paced wait before a page load stopped the action instead of letting it through. */
sealed class DwellStop(message: String) : Exception(message)

/** A steer (a new message from the user) cut the wait short. */
class DwellInterrupted : DwellStop("the wait was cut short by the user")

/** [host] already had [pages] pages loaded this run, its cap being [cap]. */
class PageLimitReached(val host: String, val pages: Int, val cap: Int) :
    DwellStop("$pages pages on $host, the cap is $cap")

/** The stop as the model reads it. */
fun DwellStop.dwellStopped(): ToolExecution = when (this) {
    is DwellInterrupted -> fail("interrupted", "The user sent something new; read it before going on.", repair = false)
    is PageLimitReached -> fail(
        "page_limit",
        "This task already loaded $pages pages on $host (limit $cap). Work with what you have read or ask the user.",
        repair = false,
    )
}

/** How a paced wait is filled: small scrolls down the page (now and then back up), as a reader would. */
class IdleScroll(private val random: Random = Random.Default) {
    /** At [atMs] into the wait, scroll by [fraction] of the view's height (negative: up). */
    class Step(val atMs: Long, val fraction: Double)

    fun plan(ms: Long): List<Step> {
        val steps = mutableListOf<Step>()
        var at = random.nextLong(GAP_MIN_MS, GAP_MAX_MS)
        while (at < ms - GAP_MIN_MS / 2) {
            val up = random.nextInt(UP_ONE_IN) == 0
            val size = random.nextDouble(0.25, 0.6)
            steps += Step(at, if (up) -size / 2 else size)
            at += random.nextLong(GAP_MIN_MS, GAP_MAX_MS)
        }
        return steps
    }

    private companion object {
        const val GAP_MIN_MS = 1_200L
        const val GAP_MAX_MS = 3_200L
        const val UP_ONE_IN = 5
    }
}
