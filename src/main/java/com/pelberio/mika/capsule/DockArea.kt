package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.OverlayArea

/**
 * Where the overlay windows may sit, in screen px. [top]/[bottom] bound a window's top and bottom
 * edge, [left]/[right] are the docked window edges, [edgeLeft]/[edgeRight] bound a drag, [width] is
 * the screen width. Windows carry shadow room around their content, so every bound is widened by it.
 */
data class DockArea(
    val top: Int,
    val bottom: Int,
    val left: Int,
    val right: Int,
    val edgeLeft: Int,
    val edgeRight: Int,
    val width: Int,
) {
    /** The same area ending [gap] above a shown keyboard; unchanged while none is shown. */
    fun above(imeTop: Int?, gap: Int, room: Int): DockArea =
        if (imeTop == null) this else copy(bottom = minOf(bottom, imeTop - gap + room))

    companion object {
        /** The screen between the system bars, kept [topGap] from them and [edgeMargin] from the sides. */
        fun of(area: OverlayArea, edgeMargin: Int, topGap: Int, room: Int): DockArea = DockArea(
            top = area.insetTop + topGap - room,
            bottom = area.height - area.insetBottom - topGap + room,
            left = edgeMargin - room,
            right = area.width - edgeMargin + room,
            edgeLeft = -room,
            edgeRight = area.width + room,
            width = area.width,
        )
    }
}

/** The card's vertical place: stored as a fraction of the range a full-height card can take. */
object CardDocking {

    /** Share of the screen height a card may take at most. */
    private const val MAX_SHARE = 0.72f

    /** Tallest card content, in px: the docking area less the shadow room, and at most [MAX_SHARE] of the screen. */
    fun maxHeight(screenHeight: Int, area: DockArea, room: Int): Int =
        minOf(area.bottom - area.top - room * 2, (screenHeight * MAX_SHARE).toInt()).coerceAtLeast(0)

    /** The card's y for a stored [fraction]: placed as a [full] card in [base], then fitted into [area] at its height [h]. */
    fun y(fraction: Float, base: DockArea, area: DockArea, full: Int, h: Int): Int =
        CapsuleDocking.fitY(CapsuleDocking.y(fraction, base, full), area, h)

    /** The card's y while dragged by [dy] from [startY]. */
    fun dragY(startY: Int, dy: Float, base: DockArea, area: DockArea, full: Int, h: Int): Int =
        CapsuleDocking.fitY(CapsuleDocking.fitY(startY + dy.toInt(), base, full), area, h)

    /** The fraction to store for a card released at [y]. */
    fun release(y: Int, base: DockArea, full: Int): Float = CapsuleDocking.fraction(y, base, full)
}
