package com.pelberio.mika.core.uistate

import kotlin.math.hypot

/**
 * What identifies an element of one snapshot well enough to find it again in the next: its role,
 * name and id, where it was, the text before it ([hint]) and its own image hint.
 */
data class ElementLocator(
    val role: String,
    val name: String,
    val resourceId: String?,
    val centerX: Int,
    val centerY: Int,
    val hint: String?,
    val imageHint: String?,
)

/** Where an element went between two snapshots. */
sealed interface Relocation {
    class Found(val index: Int) : Relocation
    object NotFound : Relocation
}

/**
 * Finds [target] (an element of [old]) among [now]: elements with the same role, name and id, or
 * failing that the same role and text before it. Where several match, the one at the same rank
 * among its look-alikes wins when their number did not change, else the nearest one, which must
 * lie within [budget] px of where the target was.
 */
fun relocate(target: ElementLocator, old: List<ElementLocator>, now: List<ElementLocator>, budget: Int): Relocation {
    fun same(a: ElementLocator, b: ElementLocator) = a.role == b.role && a.name == b.name && a.resourceId == b.resourceId
    fun near(a: ElementLocator, b: ElementLocator) =
        a.role == b.role && a.hint == b.hint && a.imageHint == b.imageHint && (a.name.isNotBlank() || a.hint != null)

    for (match in listOf(::same, ::near)) {
        val found = now.indices.filter { match(target, now[it]) }
        if (found.isEmpty()) continue
        val before = old.filter { match(target, it) }
        if (found.size == before.size) {
            val rank = before.indexOfFirst { it === target }
            if (rank >= 0) return Relocation.Found(found[rank])
        }
        val best = found.minBy { hypot((now[it].centerX - target.centerX).toDouble(), (now[it].centerY - target.centerY).toDouble()) }
        val d = hypot((now[best].centerX - target.centerX).toDouble(), (now[best].centerY - target.centerY).toDouble())
        if (d <= budget) return Relocation.Found(best)
    }
    return Relocation.NotFound
}

/** What a screen check reads off a screen before it is classified. */
data class ScreenFacts(
    val packageName: String?,
    val contentAvailable: Boolean,
    val meaningfulCount: Int,
    val unstable: Boolean,
    val windowTitles: List<String>,
    val contentDescriptions: List<String>,
    val passwordField: Boolean,
)

/** Turns a screen's facts into a [ScreenCheck]. */
object ScreenDiagnosis {
    @Suppress("UNUSED_PARAMETER")
    fun classify(facts: ScreenFacts): ScreenCheck = ScreenCheck()
}
