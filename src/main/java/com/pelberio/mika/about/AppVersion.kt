package com.pelberio.mika.about

/** Version names as releases tag them ("v1.2.0") and as the app carries them ("1.2.0"). */
object AppVersion {
    fun normalize(tag: String): String = tag.trim().removePrefix("v").removePrefix("V")

    /** True when [candidate] is a later version than [current], compared number by number. */
    fun isNewer(candidate: String, current: String): Boolean {
        val a = numbers(candidate)
        val b = numbers(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun numbers(version: String): List<Int> =
        normalize(version).substringBefore('-').split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
}
