package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.PageDialog

/** One of the agent's tabs as the web tools report it. */
data class TabInfo(val tabId: String, val url: String, val title: String?, val current: Boolean)

/** What a navigation did: the tab it loaded in, whether the page loaded, and what got in the way. */
data class NavResult(
    val tab: TabInfo,
    val loaded: Boolean,
    val httpErrorStatus: Int?,
    /** The navigation opened a new tab. */
    val created: Boolean,
    val externalApp: ExternalLink? = null,
    /** Null when the page was not waited on (not loaded, an error, or a dialog). */
    val settleSucceeded: Boolean? = null,
    /** The main frame's network error. */
    val error: String? = null,
    /** The address first asked for, when the load went to another (http retried as https). */
    val requestedUrl: String? = null,
    val download: DownloadInfo? = null,
    val dialog: PageDialog? = null,
)

/** A request to read page text: the current page, or [url] in a background tab. */
data class PageRead(
    val url: String?,
    val maxChars: Int,
    val offset: Int,
    val lazy: Boolean = true,
    /** Render folded parts of the page's digest too. */
    val unfold: Boolean = false,
)

/** Page text read from [offset][PageRead.offset]; [nextOffset] is where the next read goes on. */
data class PageText(
    val url: String,
    val title: String,
    val text: String,
    /** (text, url) of the page's links. */
    val links: List<Pair<String, String>>,
    /** (alt, url) of the page's images. */
    val images: List<Pair<String, String>>,
    val truncated: Boolean,
    val nextOffset: Int?,
    val quality: String? = null,
    val error: String? = null,
)

/** A file a page download saved into the workspace. */
data class DownloadInfo(val file: String, val status: String)

/** The outcome of a read-only page script. */
sealed interface EvalJs {
    /** [json] is the script's result as JSON; [fresh] when the page changed under the script. */
    data class Ok(val json: String, val truncated: Boolean, val fresh: Boolean) : EvalJs
    data class Failed(val error: String, val message: String) : EvalJs
}

/** What switching a site between its desktop and mobile version did. */
data class SiteModeResult(val host: String, val mobile: Boolean, val reloaded: Boolean)

/** What web_wait waits for. */
enum class WaitKind { TEXT_PRESENT, TEXT_ABSENT, URL_CONTAINS, NETWORK_IDLE }

/** A point on the page: an element of a snapshot, or a pixel of the view. */
sealed interface WebPoint {
    data class Ref(val ref: String, val snapshotId: String) : WebPoint
    data class Xy(val x: Int, val y: Int) : WebPoint
}

/** How answering a page's JavaScript dialog went. */
sealed interface DialogAnswer {
    object NoDialog : DialogAnswer
    /** [textIgnored] when text was given for a dialog that takes none. */
    class Answered(val dialog: PageDialog, val textIgnored: Boolean) : DialogAnswer
}

/** A network response the page's tab saw, as web_capture lists it. */
data class CapturedResponse(
    val id: String,
    val url: String,
    val method: String,
    val type: String,
    val state: State,
    val status: Int? = null,
    val mime: String? = null,
    val size: Long? = null,
    val fromCache: Boolean = false,
    val error: String? = null,
    val body: String? = null,
    val bodyTruncated: Boolean = false,
    val bodyNote: String? = null,
) {
    enum class State(val wire: String) { PENDING("pending"), DONE("done"), FAILED("failed") }
}

class WebTabCrashed(val tabId: String) : Exception("tab $tabId crashed")

/** The tab is with the user (handed over), so the agent may not act on it. */
class WebTabHandedOver(val tabId: String) : Exception("tab $tabId is handed over")

/** The tab is the user's own page, lent to the task. */
class WebTabIsUsers(val tabId: String) : Exception("tab $tabId is the user's")

class WebDialogOpen(val tabId: String) : Exception("tab $tabId has a JavaScript dialog open")

class DevtoolsUnavailable : Exception("the page has no DevTools connection")
