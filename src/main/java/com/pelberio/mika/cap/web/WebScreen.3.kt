/*
 * Builds observations of the current web tab for the web port. These are fused element snapshots,
 * dialog-only snapshots, empty placeholders, PNG screenshots and frame grids. Fusion enriches a
 * first snapshot through a CDP element probe and marks it as changed if the page script's mutation
 * count has moved since the caller's entry value. It then pairs the result with locators built
 * from the element list. Screenshot and grid reads use the tab only when it has not crashed and
 * borrowed() accepts it; otherwise they fall back to the host's latest frame.
 */
package com.pelberio.mika.cap.web

import android.util.Log
import com.pelberio.mika.core.cap.web.ElementProbe
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.uistate.ElementLocator
import com.pelberio.mika.core.uistate.PageDialog
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.uistate.WebInfo
import com.pelberio.mika.core.visual.FrameGrid
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The open web pages: observation of whichever tab [currentTab] yields. */
internal class WebScreen(
    private val host: WebHost,
    private val currentTab: () -> WebTab?,
) : WebPort {

    /** The element-fusion pass ([ElementProbe]) over [snapshot1].
     *
     *  A skipped or failed probe is logged and yields null; cancellation propagates. */
    private suspend fun fused(
        tab: WebTab, script: PageScript, cdp: CdpSession,
        sessionKey: String, snapshotId: String, snapshot1: ScreenSnapshot,
        devicePerCssPixel: Double, entryMutation: Long,
    ): Snap? {
        // Any non-cancellation exception from the probe becomes a Skipped outcome, using its
        // message or else its class's simple name, so it is logged and returns null like a probe
        // that chose to skip.
        val enriched = try {
            ElementProbe(cdp).enrich(
                snapshot1, script.refNodesExpression(sessionKey), devicePerCssPixel)
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that coroutine cancellation is not turned into
            // a skipped probe.
            throw e
        } catch (e: Exception) {
            ElementProbe.Outcome.Skipped(e.message ?: e.javaClass.simpleName)
        }
        val refNodes = when (enriched) {
            is ElementProbe.Outcome.Fused -> {
                Log.d(TAG, "element fusion $snapshotId: ${enriched.stats}")
                enriched
            }
            is ElementProbe.Outcome.Skipped -> {
                Log.i(TAG, "element fusion skipped on tab ${tab.id}: ${enriched.reason}")
                return null
            }
        }
        val result2 = refNodes.result
        // The page changed during the read if it already had, or if its mutation count moved.
        val mutated = script.mutationCount() != entryMutation
        val changedDuringRead = snapshot1.changedDuringRead || mutated
        val web = snapshot1.web
        // Shadows the parameter with fused elements; truncated stays true or turns true when
        // anything was omitted (omitted 3 gives truncated true, omitted 3), and a null web stays
        // null.
        val snapshot1 = snapshot1.copy(
            elements = result2.elements,
            changedDuringRead = changedDuringRead,
            web = web?.copy(
                truncated = web.truncated || result2.omitted > 0,
                omitted = result2.omitted))
        return Snap(
            snapshotId, tab, sessionKey, snapshot1, locators(snapshot1.elements),
            devicePerCssPixel, entryMutation,
            pageRefs = result2.pageRefs,
            backendIds = result2.backendIds,
            anchors = refNodes.anchors)
    }

    /** A snapshot for a page blocked by a dialog: no elements, but the page URL, title and the
     *  dialog itself are reported. */
    private suspend fun dialogSnap(tab: WebTab, snapshotId: String, dialog: PageDialog): Snap {
        val url = url(tab).orEmpty()
        val (width, height) = viewSize(tab)
        val snapshot1 = ScreenSnapshot(
            snapshotId = snapshotId,
            packageName = WebUrlPolicy.host(url),
            elements = emptyList(),
            width = width,
            height = height,
            web = WebInfo(
                url = url,
                title = title(tab),
                pageId = tab.id,
                httpErrorStatus = tab.httpErrorStatus,
                dialog = dialog,
            ),
        )
        // Nothing was read through the page script here, so there is no session key, the scale is
        // 1.0 and the mutation count is 0.
        return Snap(snapshotId, tab, sessionKey = null, snapshot = snapshot1,
            locators = emptyList(), scale = 1.0, mutations = 0)
    }

    private fun emptySnapshot(tab: WebTab?): ScreenSnapshot {
        val id = tab?.id ?: "none"
        return ScreenSnapshot(
            snapshotId = "w$id-empty",
            packageName = null,
            elements = emptyList(),
            width = host.width,
            height = host.height,
            truncated = false,
        )
    }

    private fun locators(elements: List<UiElement>): List<ElementLocator> {
        // Each locator carries the name of the nearest preceding element with a non-blank name.
        var lastText: String? = null
        // The hint is updated after each locator is built, so names "Email", "", "Submit" get
        // hints null, "Email", "Email".
        return elements.map { element ->
            ElementLocator(
                role = element.role,
                name = element.name,
                resourceId = element.resourceId,
                centerX = element.centerX,
                centerY = element.centerY,
                hint = lastText,
                imageHint = element.hint,
            ).also {
                if (element.name.isNotBlank()) lastText = element.name
            }
        }
    }

    override suspend fun screenshotPng(): ByteArray? {
        val tab = currentTab()?.takeIf { !it.crashed && borrowed(it) }
        if (tab == null) {
            // No usable tab: fall back to the host's latest frame.
            return withContext(Dispatchers.IO) { host.latestFramePng() }
        }
        // With a usable tab but no view frame, this returns null rather than falling back to the
        // host frame.
        val bitmap = viewFrame(tab) ?: return null
        return withContext(Dispatchers.IO) { encodePng(bitmap) }
    }

    override suspend fun frameGrid(): FrameGrid? {
        val tab = currentTab()?.takeIf { !it.crashed && borrowed(it) }
        val bitmap = if (tab != null) {
            viewFrame(tab)
        } else {
            // Without a usable tab the host's latest frame is read on the IO dispatcher, like the
            // grid build below.
            withContext(Dispatchers.IO) { host.latestFrame() }
        }
        if (bitmap == null) return null
        return withContext(Dispatchers.IO) { buildFrameGrid(bitmap) }
    }

    companion object {
        private const val TAG = "MikaWebScreen"
    }
}
