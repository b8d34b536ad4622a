/*
 * Uploads local files to a web page through an element picked from a recorded snapshot. The flow
 * gets a ready tab, resolves the element reference, stages the files through WebFiles on the IO
 * dispatcher, opens a file picker, clicks the element via verified, then asks the page whether it
 * took the files. Staged files are released in a finally block whatever the outcome. When the old
 * reference no longer matches, resolve re-reads the page under a fresh internal key and relocates
 * the element by its locators. The two fields are the state shared between calls: the snapshot
 * history and a counter for read keys.
 */
package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.Relocation
import com.pelberio.mika.core.uistate.relocate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebScreen(
    private val files: WebFiles?,
) : WebPort {

    /**
     * Recorded snapshots, looked up by id; reads lock on the deque itself.
     */
    private val history = ArrayDeque<Snap>()
    /**
     * Numbers internal page reads, so tab id 3 on its second read gets the key "w3-r2".
     */
    private var internalReads = 0

    /**
     * Stages [paths] and hands them to the page through the element [ref] of the
     * snapshot [snapshotId]. The staged files are released before this returns.
     */
    override suspend fun upload(ref: String, snapshotId: String, paths: List<String>): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        // With no WebFiles, upload fails once the tab is ready and before any element is resolved.
        val files = files ?: return ActionResult.Failed("upload_unavailable")
        val target = resolve(tab, ref, snapshotId) ?: return STALE
        val probed = withContext(Dispatchers.IO) { files.prepare(paths) }
        val staged = when (probed) {
            is WebFiles.Upload.Refused -> return ActionResult.Failed(probed.error)
            is WebFiles.Upload.Ok -> probed
        }
        // Staged files are released on every path; [released] tells whether the page took them.
        var released = false
        try {
            val reached = reachable(tab, target)
            val result: ActionResult = when (reached) {
                is Reach.Point -> {
                    // The picker is opened with the staged files before the click.
                    withContext(Dispatchers.Main) { openPicker(tab, staged) }
                    val r = verified(tab, target.relocatedTo) { click(tab, reached); true }
                    // If handedOver returns false, an Ok click result is turned into
                    // upload_not_opened.
                    released = withContext(Dispatchers.Main) { handedOver(tab) }
                    uploadResult(r, released, staged)
                }
                is Reach.Blocked -> reached.result
            }
            return result
        } finally {
            files.release(staged.staged, released)
        }
    }

    /**
     * An Ok with hint "x", handed over with names a and b, becomes hint "x Gave 2 file(s) to the
     * page: a, b."; non-Ok results pass through unchanged.
     */
    private fun uploadResult(
        result: ActionResult,
        handed: Boolean,
        staged: WebFiles.Upload.Ok,
    ): ActionResult = if (result is ActionResult.Ok && handed) {
        result.copy(
            true,
            hint = listOfNotNull(
                result.hint,
                "Gave ${staged.names.size} file(s) to the page: ${staged.names.joinToString()}.",
            ).joinToString(" "),
        )
    } else if (result is ActionResult.Ok) {
        ActionResult.Failed("upload_not_opened")
    } else {
        result
    }

    /**
     * Resolves an `@eN` reference of the snapshot [snapshotId] to its current place
     * on [tab]. Tries the old reference first; only when that no longer resolves is
     * the page re-read and the element relocated.
     */
    private suspend fun resolve(tab: WebTab, ref: String, snapshotId: String): Target? {
        val old = synchronized(history) { history.firstOrNull { it.id == snapshotId } } ?: return null
        val key = old.key
        if (old.tab != tab || key == null) return null
        // "@e3" maps to index 2; a non-numeric suffix yields null and the caller returns STALE.
        val i = ref.removePrefix("@e").toIntOrNull()?.minus(1) ?: return null
        val element = old.snapshot.elements.getOrNull(i) ?: return null
        val script = script(tab)

        val selector = old.pageRef(ref)
        // A null devtools target, or a selector whose center is not found, falls through to the
        // re-read below.
        if (selector == null) devtoolsTarget(tab, old, ref, key, element, relocatedTo = null)?.let { return it }
        else if (script.centerOf(selector, key) != null) return Target(key, selector, element, null, old.scale)

        // the page changed under it: find it again, but do not remap the outward ref.
        val nextKey = "w${tab.id}-r${++internalReads}"
        val now = read(tab, nextKey, nextKey, fuse = true)
        // The relocation budget is the smaller page dimension of the fresh snapshot.
        val budget = minOf(now.snapshot.width, now.snapshot.height)
        val moved = (relocate(old.locators[i], old.locators, now.locators, budget) as? Relocation.Found) ?: return null
        // Refs are 1-based, so index 4 becomes "@e5"; it is used only here.
        val refreshedRef = "@e${moved.index + 1}"
        val refreshed = now.snapshot.elements[moved.index]
        val moveSelector = now.pageRef(refreshedRef)
        if (moveSelector == null) {
            return devtoolsTarget(tab, now, refreshedRef, nextKey, refreshed, refreshed.name)
        }
        if (script.centerOf(moveSelector, nextKey) == null) return null
        return Target(nextKey, moveSelector, refreshed, refreshed.name, now.scale)
    }

    private sealed interface Ready {
        class Tab(val tab: WebTab) : Ready
        class Fail(val result: ActionResult) : Ready
    }

    private sealed interface Reach {
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
        class Blocked(val result: ActionResult) : Reach
    }

    private companion object {
        /**
         * Returned by upload when resolve finds no target.
         */
        val STALE = ActionResult.Failed("not_found")
    }
}
