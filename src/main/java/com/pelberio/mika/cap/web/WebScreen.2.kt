/*
 * Reads the current web tab into a ScreenSnapshot for WebPort by scanning the page tree through a
 * script and parsing it with PageTree. The URL and a mutation count are taken around the scan to
 * flag pages that changed mid-read. An open dialog replaces the page read, and a devtools session
 * can replace the plain result with a fused one.
 */
package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.PageTree
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.WebInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

internal class WebScreen(
    private val currentTab: () -> WebTab?,
    private val host: WebHost,
) : WebPort {
    /**
     * Searched by snapshot id in backendNodeId under a lock on itself.
     */
    private val history = ArrayDeque<Snap>()

    override suspend fun peek(): ScreenSnapshot {
        // A missing tab or a crashed tab yields an empty snapshot rather than a scan.
        val tab = currentTab() ?: return emptySnapshot(currentTab())
        if (tab.crashed) return emptySnapshot(currentTab())
        return read(tab, null, "w${tab.id}-peek", fuse = true).snapshot
    }

    private suspend fun read(tab: WebTab, key: String?, id: String, fuse: Boolean = false): Snap {
        tab.dialogs.current?.let { return dialogSnap(tab, id, it) }
        val s = script(tab)
        val urlBefore = url(tab)
        val mutations = s.mutationCount()
        val scanned = s.tree(key)
        val (vw, vh) = viewSize(tab)
        val urlAfter = url(tab)
        val doc = runCatching { Json.parseToJsonElement(scanned) as? JsonObject }.getOrNull()
        // The scan's own "mut" wins over the count read before it. Count 5 and scan 7 give
        // changedDuringRead true.
        val mut = (doc?.get("mut") as? JsonPrimitive)?.longOrNull ?: mutations
        // Zero or negative widths are dropped, so scale stays 1.0.
        val scanW = (doc?.get("vw") as? JsonPrimitive)?.doubleOrNull?.takeIf { it > 0 }
        val base = PageTree.parse(
            scanned, vw, vh, id,
            WebInfo(urlAfter.orEmpty(), title(tab), pageId = tab.id, httpErrorStatus = tab.httpErrorStatus),
        ).copy(
            packageName = urlAfter?.let(WebUrlPolicy::host),
            changedDuringRead = urlBefore != urlAfter || mut != mutations,
        )
        // View width relative to the width the scan reported; 1.0 when the scan gave none.
        val scale = if (scanW != null) vw / scanW else 1.0
        if (fuse && base.elements.isNotEmpty()) {
            // Without a session, or when fusing returns null, the plain tree is used.
            tab.devtools.session(tab)?.let { session ->
                val fused = fused(tab, s, session, key, id, base, scale, mut)
                if (fused != null) return fused
            }
        }
        return Snap(id, tab, key, base, locators(base.elements), scale, mut)
    }

    /**
     * Null when that snapshot is not in history or the ref is absent from it.
     */
    internal fun backendNodeId(ref: String, snapshotId: String): Int? =
        synchronized(history) { history.firstOrNull { it.id == snapshotId } }?.backendIds?.get(ref)

}
