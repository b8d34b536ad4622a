package com.pelberio.mika.core.verify

import java.time.LocalDate

/**
 * Checks the specifics of an answer (numbers, prices, times, dates) against what the run read:
 * a claim is grounded when its number appears in a context, in the goal, or is today's date.
 */
object Grounding {
    class Claim(val text: String, val value: String)

    class Result(val claims: List<Claim>, val unmatched: List<Claim>)

    private val NUMBER = Regex("[0-9]+(?:[.,:][0-9]+)*")
    private val WORD = Regex("[A-Za-z][A-Za-z0-9]{2,}")
    private val CJK = Regex("[\\u4e00-\\u9fff]{2,}")

    fun check(goal: String, answer: String, contexts: List<String>, today: LocalDate): Result {
        val known = contexts.plus(goal).flatMap(::numbers).toSet() +
            setOf(today.year, today.monthValue, today.dayOfMonth).map(Int::toString) +
            listOf(today.monthValue, today.dayOfMonth).map { it.toString().padStart(2, '0') }
        val claims = NUMBER.findAll(answer).map { m ->
            Claim(answer.substring(maxOf(0, m.range.first - CONTEXT), minOf(answer.length, m.range.last + 1 + CONTEXT)).trim(), norm(m.value))
        }.toList()
        return Result(claims, claims.filter { it.value !in known })
    }

    /** The numbers, lowercased words and two-character Chinese pieces of [text], to match evidence by. */
    internal fun terms(text: String): Set<String> =
        numbers(text).toSet() + WORD.findAll(text).map { it.value.lowercase() } +
            CJK.findAll(text).flatMap { m -> m.value.windowed(2) }

    private fun numbers(text: String) = NUMBER.findAll(text).map { norm(it.value) }.toList()

    /** 1,299 and 1299 are one number; 7.50 and 7.5 too. */
    private fun norm(n: String): String {
        val plain = n.replace(",", "")
        return if ('.' in plain && ':' !in plain) plain.trimEnd('0').trimEnd('.') else plain
    }

    private const val CONTEXT = 12
}
