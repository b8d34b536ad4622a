package com.pelberio.mika.core.uistate

/** One reading of the screen: its elements under refs valid for [snapshotId]. */
data class ScreenSnapshot(
    val snapshotId: String,
    /** Foreground app (phone) or host (web). */
    val packageName: String?,
    val elements: List<UiElement>,
    val width: Int,
    val height: Int,
    val windows: List<Window> = emptyList(),
    val web: WebInfo? = null,
    val truncated: Boolean = false,
    val changedDuringRead: Boolean = false,
    /** The screen shows a protected window (a password field, a payment sheet): its content is not read. */
    val protected: Boolean = false,
) {
    /** A window on screen; [type] is "application", "system", "input_method" .... */
    data class Window(val id: Int, val type: String, val packageName: String?)
}

/** One element of a [ScreenSnapshot]; [bounds] is [left, top, right, bottom] in pixels. */
data class UiElement(
    val ref: String,
    val role: String,
    val name: String,
    val resourceId: String?,
    val bounds: List<Int>,
    val centerX: Int,
    val centerY: Int,
    val hint: String? = null,
    val editable: Boolean = false,
    val focused: Boolean = false,
    val clickable: Boolean = false,
    val scrollable: Boolean = false,
    val meaningful: Boolean = false,
)

/** What a web snapshot adds: the page and an open page dialog. */
data class WebInfo(
    val url: String,
    val title: String?,
    val pageId: String? = null,
    val httpErrorStatus: Int? = null,
    val dialog: PageDialog? = null,
    val truncated: Boolean = false,
    val omitted: Int = 0,
)

/** A JavaScript dialog the page has open: kind is "alert", "confirm", "prompt" or "beforeunload". */
data class PageDialog(val kind: String, val message: String, val defaultText: String?)
