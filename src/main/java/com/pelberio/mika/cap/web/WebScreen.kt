package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebDialogOpen
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.cap.web.cdp.InputPacing
import com.pelberio.mika.core.cap.web.cdp.ReadScriptRunner
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.CdpKeys
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.ScreenSnapshot
import java.util.WeakHashMap
import kotlin.collections.ArrayDeque
import kotlin.text.Regex
import kotlinx.coroutines.sync.Semaphore

class WebScreen(
    private val currentTab: () -> WebTab?,
    private val host: WebHost,
    private val clock: () -> Long,
    private val pool: WebTabPool? = null,
    private val taskId: String? = null,
    private val files: WebFiles? = null,
    private val keptNow: (() -> KeptPage?)? = null,
) : WebPort {

    /**
     * Builds this over a task's pool ([taskId]), so that a tab the pool has locked reads back
     * as "handed_over" instead of being acted on.
     */
    constructor(
        pool: WebTabPool,
        taskId: String,
        host: WebHost,
        clock: () -> Long,
        files: WebFiles? = null,
        keptNow: (() -> KeptPage?)? = null,
    ) : this({ pool.current(taskId) }, host, clock, pool, taskId, files, keptNow)

    override suspend fun snapshot(): ScreenSnapshot {
        // A crashed tab is not read; emptySnapshot gets the tab exactly as currentTab returns it,
        // crashed or null.
        val tab = currentTab()?.takeUnless { it.crashed }
        if (tab == null) return emptySnapshot(currentTab())
        // Settle a borrowed tab back from any zoom before its frame is read; an owned tab is
        // left as it is.
        if (borrowed(tab)) unzoom(tab)
        val id = "w${tab.id}-${nextId()}"
        val snap = read(tab, id, id, true)
        // Snapshots can run concurrently, so the history is guarded; it keeps the newest first and
        // drops the oldest past KEEP_SNAPSHOTS, so a fifth read evicts the first.
        synchronized(history) {
            history.addFirst(snap)
            while (history.size > KEEP_SNAPSHOTS) history.removeLast()
        }
        return snap.snapshot
    }

    private sealed interface Ready {
        class Fail(val result: ActionResult) : Ready
        class Tab(val tab: WebTab) : Ready
    }

    /**
     * Weak keys let these per-tab helpers go once nothing else holds the tab.
     */
    private val scripts = WeakHashMap<WebTab, PageScript>()
    private val readers = WeakHashMap<WebTab, ReadScriptRunner>()
    private val inputs = WeakHashMap<WebTab, WebInput>()
    private val pacing = InputPacing.human()

    private val inputStuck = WeakHashMap<WebTab, CdpSession>()
    private var counter = 0
    private var internalReads = 0
    private val history = ArrayDeque<Snap>()

    @Volatile
    var keepMark: KeepMark? = null
        private set

    /**
     * WeakHashMap is not thread-safe; locking keeps getOrPut to one PageScript per tab.
     */
    @Synchronized
    private fun script(tab: WebTab): PageScript = scripts.getOrPut(tab) { PageScript(tab) }

    @Synchronized
    private fun input(tab: WebTab): WebInput = inputs.getOrPut(tab) { WebInput(tab) }

    /**
     * Unlike ready(), this throws rather than returning a failure.
     */
    private fun dialogGuard(tab: WebTab) {
        if (tab.dialogs.current != null) throw WebDialogOpen(tab.id)
    }

    /**
     * Order decides the reported reason: crash wins over a pool lock, and a lock wins over an open
     * dialog, so a handed-over tab never reports dialog_open.
     */
    private fun ready(): Ready {
        val tab = currentTab()
            ?: return Ready.Fail(ActionResult.Failed(if (crashedTab() == null) NO_TAB else TAB_CRASHED))
        if (tab.crashed) return Ready.Fail(ActionResult.Failed(TAB_CRASHED))
        if (pool != null && pool.isLocked(tab.id)) return Ready.Fail(ActionResult.Failed(HANDED_OVER))
        if (tab.dialogs.current != null) return Ready.Fail(ActionResult.Failed("dialog_open"))
        return Ready.Tab(tab)
    }

    private companion object {
        const val BACKGROUND_CRASHED = "the page crashed while loading"
        const val BACKGROUND_DIALOG = "the page opened a JavaScript dialog while loading"
        const val BACKGROUND_DOWNLOAD = "the address is a file download, not a page"
        const val BACKGROUND_READS = 3
        const val CAP_MS = 3000L
        private const val CLEARTEXT = "ERR_CLEARTEXT_NOT_PERMITTED"
        const val CONTENT_AFTER_SCROLL_CAP_MS = 2500L
        const val CONTENT_CAP_MS = 4000L
        const val CONTENT_EMPTY_POLLS = 6
        const val CONTENT_POLL_MS = 250L
        const val CONTENT_STABLE_POLLS = 2
        const val DEVTOOLS_REF = "devtools:"
        const val DOWNLOADS_UNAVAILABLE = "downloads are not available yet"
        const val DOWNLOAD_NAMING_CAP_MS = 1500L
        const val FOCUS_CAP_MS = 800L
        const val FOCUS_MOVED = "focus_moved"
        const val FOCUS_QUIET_MS = 150L
        const val FOCUS_TAPS = 2
        const val HANDED_OVER = "handed_over"
        const val IDLE_SWIPE_MS = 450L
        const val INPUT_TIMEOUT_MS = 3000L
        const val KEEP_SNAPSHOTS = 4
        const val KEY_NOT_ALLOWED = "key_not_allowed"
        const val MAX_LISTED_OPTIONS = 30
        const val MIN_SCROLL_PX = 40
        const val NAVIGATE_TIMEOUT_MS = 20000L
        const val NOT_A_SELECT = "not_a_select"
        const val NOT_EDITABLE = "not_editable"
        const val NO_FOCUS = "no_focus"
        const val NO_HISTORY = "no_history"
        const val NO_POOL = "this web port has no tab pool"
        const val NO_SUCH_OPTION = "no_such_option"
        const val NO_TAB = "no_tab_open"
        const val OBSCURED = "obscured"
        const val OFFSCREEN = "offscreen"
        const val OPTION_DISABLED = "option_disabled"
        /**
         * Yields '1' when the visual viewport is under 98% of the layout width or offset by more
         * than a pixel, and '0' when visualViewport is missing.
         */
        const val PINCH_PROBE = "(function(){var v=window.visualViewport;if(!v)return '0';return (v.width<window.innerWidth*0.98||v.offsetLeft>1||v.offsetTop>1)?'1':'0';})()"
        const val POLL_MS = 100L
        const val QUIET_MS = 500L
        const val READBACK_CAP_MS = 1500L
        const val READBACK_QUIET_MS = 200L
        const val SCROLL_CAP_MS = 2000L
        const val SCROLL_QUIET_MS = 300L
        const val SCROLL_SWIPE_MS = 300L
        const val SELECT_DISABLED = "select_disabled"
        const val SELECT_NOT_APPLIED = "select_not_applied"
        const val SETTLE_CAP_MS = 5000L
        const val TAB_CRASHED = "tab_crashed"
        const val TAG = "MikaWebScreen"
        const val TYPE_ATTEMPTS = 2
        const val UNZOOM_SETTLE_MS = 120L
        const val UNZOOM_STEPS = 12
        const val UPLOAD_NOT_OPENED = "upload_not_opened"
        const val UPLOAD_UNAVAILABLE = "upload_unavailable"
        const val WAIT_POLL_MS = 250L
        const val WAIT_TEXT_CHARS = 200000

        /**
         * The !! makes class initialisation fail if either combo stops parsing.
         */
        private val SELECT_ALL: KeyCombo = CdpKeys.parseCombo("Control+A")!!
        private val BACKSPACE: KeyCombo = CdpKeys.parseCombo("Backspace")!!
        private val UNCERTAIN = ActionResult.Failed("input_uncertain")
        /**
         * This is in the companion object, so the limit of BACKGROUND_READS concurrent reads is
         * shared by every WebScreen, not per instance.
         */
        private val backgroundReads = Semaphore(BACKGROUND_READS)
        private val STALE = ActionResult.Failed("ref_expired")

        // Android key codes: enter, numpad enter, delete, forward delete, tab, the four arrows,
        // page up and page down.
        private val ALLOWED_KEYS = setOf(66, 160, 67, 112, 61, 19, 20, 21, 22, 92, 93)
        /**
         * Treats zero-width characters and the byte-order mark as blank alongside ordinary
         * whitespace.
         */
        private val BLANK = Regex("[\\s\\u200B\\u200C\\u200D\\uFEFF]+")
    }
}
