/*
 * Fuses a page's own element snapshot with what Chrome reports over CDP: the page's ref table
 * resolved to backend node ids, the frame tree, per-frame accessibility trees, current boxes, hit
 * tests and pointer listeners. `enrich` bounds the whole run and turns failures into a skip
 * reason. `run` starts the frame tree and the main-frame AX read concurrently with the ref table,
 * then finds frame owners, picks which child frames to read, and places and listener-probes
 * candidates in parallel before the final fusion. Every remote object the probe creates is held in
 * one object group, which `enrich` releases on every exit. `place` and `locate` also serve callers
 * later, using the `Anchor` values the probe returned.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.cap.web.cdp.CdpEvaluationException
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.uistate.ScreenSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlin.math.roundToInt

/**
 * Reads the page's ref table, its frame tree and Chrome's accessibility tree
 * per frame over CDP, and hands all of it to [ElementFusion], which joins it
 * to the page's own element walk.
 *
 * A failed or timed-out read yields [Outcome.Skipped].
 */
class ElementProbe(
    private val session: CdpSession,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {

    // Each single CDP call gets a second more than the whole probe budget.
    private val callTimeoutMs = timeoutMs + 1000

    /**
     * The probe's result: [Fused] carries the fusion result and the anchors of
     * the elements it added; [Skipped] carries why nothing was read.
     */
    sealed interface Outcome {
        /**
         * `anchors` holds only elements that fusion marked as coming from the AX tree, keyed by
         * the result's own keys. `stats` is a one-line summary of counts and elapsed times for
         * logging.
         */
        class Fused(val result: ElementFusion.Result, val anchors: Map<String, Anchor>, val stats: String) : Outcome
        /**
         * `reason` is either a fixed text such as a timeout, or the failing exception's message,
         * or its class name when it has none.
         */
        class Skipped(val reason: String) : Outcome
    }

    /** Where an element currently sits, whether it was hit-tested on top, and the point to tap. */
    data class Placed(val box: ElementFusion.Box, val onTop: Boolean?, val x: Double = box.cx, val y: Double = box.cy)

    /**
     * One recovered element's means of access: its backend node id, the ids
     * that count as a hit on it, and the backend id of its frame owner.
     */
    data class Anchor(val backendId: Int, val hits: Set<Int>, val ownerId: Int?)

    /**
     * Runs the probe within [timeoutMs]. Timeouts and failures come back as
     * [Outcome.Skipped]; the object group is released on every exit.
     */
    suspend fun enrich(page: ScreenSnapshot, refNodes: String, scale: Double): Outcome {
        /**
         * The start time is read before the timeout begins, so the stats line's totals include
         * time spent waiting on the first CDP reply.
         */
        val started = System.nanoTime()
        try {
            // `TimeoutCancellationException` is a `CancellationException`, so it must be caught
            // first. Otherwise the probe's own timeout would be rethrown instead of reported as
            // `Skipped`.
            return withTimeout(timeoutMs) { run(page, refNodes, scale, started) }
        } catch (_: TimeoutCancellationException) {
            return Outcome.Skipped("timeout after ${timeoutMs}ms")
        } catch (cancelled: CancellationException) {
            // Cancellation from outside is passed on unchanged, so a cancelled caller is never
            // handed a `Skipped` result.
            throw cancelled
        } catch (e: Exception) {
            // Any other failure, including the private `Skip` thrown by `refs`, becomes the skip
            // reason.
            return Outcome.Skipped(e.message ?: e.javaClass.simpleName)
        } finally {
            // Release the probe's object group, bounded and not cancellable.
            withContext(NonCancellable) {
                withTimeoutOrNull(RELEASE_TIMEOUT_MS) {
                    // A failed release is swallowed so that cleanup never replaces the outcome or
                    // the exception already on its way out.
                    runCatching { session.send("Runtime.releaseObjectGroup", buildJsonObject { put("objectGroup", GROUP) }) }
                }
            }
        }
    }

    private suspend fun run(page: ScreenSnapshot, refNodes: String, scale: Double, started: Long): Outcome =
        coroutineScope {
            // The frame tree and the main-frame AX tree are requested before the ref table is
            // evaluated. The AX read waits only for the frame tree, so all three CDP reads
            // overlap.
            val frames = async { frameTree() }
            val mainAx = async { frames.await().firstOrNull()?.let { axTree(it.id) }.orEmpty() }
            val refTable = refs(refNodes, page.elements.size)
            // `tIds` measures the time until the ref table is resolved. The frame tree may still
            // be in flight at that point.
            val tIds = ms(started)
            val frameList = frames.await()
            // Frame owners the page's refs already name.
            val owners = HashMap<Int, String>()
            // A ref that resolved to both a backend id and a frame id names that frame's owner
            // element directly, which saves a `DOM.getFrameOwner` call.
            for (ref in refTable) {
                if (ref.backendId != null && ref.frameId != null) {
                    owners[ref.backendId] = ref.frameId
                }
            }
            val covered = owners.values.toSet()
            // The remaining frames' owners come from DOM.getFrameOwner.
            val probeFrames = frameList.drop(1).filter { it.id !in covered }.take(MAX_FRAMES)
            // Lookups run in parallel. A frame whose owner cannot be read yields null and is
            // dropped.
            for (found in probeFrames.map { f -> async { frameOwner(f.id)?.let { n -> n to f.id } } }.awaitAll().filterNotNull()) {
                owners[found.first] = found.second
            }
            val pageIds = refTable.map { it.backendId }
            // This first input carries no AX nodes. `framesToRead` uses it only for its page
            // elements, ref ids and owners.
            val base = ElementFusion.Input(page.elements, pageIds, owners, frameList, emptyList(), scale = scale, width = page.width, height = page.height)
            val needed = framesToRead(base, frameList)
            // The main frame's nodes come first, followed by the chosen child frames in rank
            // order. A frame whose read fails contributes nothing.
            val ax = mainAx.await() + needed.map { async { axTree(it) } }.awaitAll().flatten()
            val tAx = ms(started)
            val input = ElementFusion.Input(page.elements, pageIds, owners, frameList, ax, scale = scale, width = page.width, height = page.height)
            val candidates = ElementFusion.candidates(input)
            // Candidates without a backend id get no anchor. If two candidates share a backend id,
            // `toMap` keeps the later one.
            val anchors = candidates.mapNotNull { c ->
                val n = c.node.backendId ?: return@mapNotNull null
                n to Anchor(n, ElementFusion.subtreeIds(ax, c.node), c.ownerId)
            }.toMap()
            // Each candidate is placed in parallel. A candidate without an anchor, or whose box
            // cannot be read, yields null and no box.
            val placed = candidates.map { c ->
                async {
                    val n = c.node.backendId ?: return@async null
                    val anchor = anchors[n] ?: return@async null
                    place(anchor)?.let { n to it }
                }
            }
            // `listenerProbes` yields indexes into the page's elements, which line up with
            // `refTable` slots. A slot with no object id is never probed.
            val heard = ElementFusion.listenerProbes(input).map { i ->
                async {
                    val objectId = refTable.getOrNull(i)?.objectId ?: return@async null
                    if (listens(objectId)) i else null
                }
            }
            val placements = placed.awaitAll().filterNotNull()
            val listeners = heard.awaitAll().filterNotNull().toSet()
            // Only hit tests that gave a definite answer go into `onTops`. Placements whose
            // `onTop` is null still contribute their box.
            val boxes = placements.associate { (n, p) -> n to p.box }
            val onTops = placements.mapNotNull { (n, p) -> p.onTop?.let { n to it } }.toMap()
            val fused =
                ElementFusion.Input(
                    page.elements,
                    pageIds,
                    owners,
                    frameList,
                    ax,
                    boxes,
                    onTops,
                    listeners,
                    scale,
                    page.width,
                    page.height,
                )
            // The final fusion sees boxes, hit results and listeners that the earlier inputs
            // lacked.
            val result = ElementFusion.fuse(fused)
            // An added element can only be handed back if its backend id has an anchor. For
            // example, an AX-origin key whose backend id 42 has no candidate is left out of
            // `recovered`.
            val recovered = result.backendIds.filter { (key, _) -> result.origins[key] == ElementFusion.Origin.AX }.mapNotNull { (key, n) -> anchors[n]?.let { key to it } }.toMap()
            // Counts the slots that resolved to a backend id, i.e. page elements matched to DOM
            // nodes.
            val matched = pageIds.count { it != null }
            val stats =
                "els=${page.elements.size} matched=$matched frames=${frameList.size}/" +
                    "${needed.size + 1} ax=${ax.size} candidates=${candidates.size} " +
                    "added=${recovered.size} listeners=${listeners.size} omitted=${result.omitted} " +
                    "ms(ids=$tIds ax=$tAx total=${ms(started)})"
            Outcome.Fused(result, recovered, stats)
        }

    /** Which frames to read the AX tree of: the ones under a frame placeholder of the page come first, at most MAX_FRAMES. */
    private fun framesToRead(input: ElementFusion.Input, alive: List<ElementFusion.Frame>): List<String> {
        // Placeholder frames are the ids that `owners` maps from backend ids of page elements
        // whose role is "frame". For example, element 5 with role "frame" and backend id 88, where
        // `owners[88]` is "F2", makes "F2" a placeholder.
        val placeholders =
            input.pageIds.mapIndexedNotNull { i, n -> if (n != null && input.page[i].role == "frame") input.owners[n] else null }.toSet()
        // Each frame id maps to its parent frame id, used to walk upward from any frame.
        val parentOf = alive.associate { it.id to it.parent }
        // A frame counts as under a placeholder if it, or any ancestor within 32 steps, is a
        // placeholder. Continuing the example, "F3" with parent "F2" ranks ahead of unrelated
        // frames.
        fun underPlaceholder(start: String?): Boolean {
            var cur = start
            // The 32-step cap ends the walk even if the parent links form a loop.
            repeat(32) {
                if (cur == null) return false
                if (cur in placeholders) return true
                cur = parentOf[cur]
            }
            return false
        }
        val nonMain = alive.drop(1).map { it.id }
        // Both groups keep frame-tree order, so ties break by position in the tree.
        val ranked = nonMain.filter { underPlaceholder(it) } + nonMain.filter { !underPlaceholder(it) }
        return ranked.take(MAX_FRAMES)
    }

    /** One slot of the page's ref table. */
    private class Ref(val objectId: String?, val backendId: Int?, val frameId: String?)

    /** Evaluates the page's ref table and resolves each of its slots. */
    private suspend fun refs(expression: String, expected: Int): List<Ref> = coroutineScope {
        val result =
            session.send(
                "Runtime.evaluate",
                buildJsonObject {
                    // The expression is expected to evaluate to an indexable table whose entries
                    // line up one-to-one with `ScreenSnapshot.elements`.
                    put("expression", expression)
                    // `returnByValue` is false so that CDP returns an object handle for the table
                    // rather than a serialized copy. The handle lives in GROUP until `enrich`
                    // releases it.
                    put("returnByValue", false)
                    put("objectGroup", GROUP)
                    put("silent", true)
                },
                timeoutMs = callTimeoutMs,
            )
        val e = result["exceptionDetails"] as? JsonObject
        /**
         * A script error surfaces as `CdpEvaluationException`, which `enrich` reports as
         * `Skipped`.
         */
        if (e != null) throw CdpEvaluationException(e)
        val handle = (result["result"] as? JsonObject)?.str("objectId") ?: throw Skip("page script has no ref table")
        val props =
            session.send(
                "Runtime.getProperties",
                buildJsonObject {
                    put("objectId", handle)
                    // Only own properties are listed, so inherited members stay out of the slot
                    // count.
                    put("ownProperties", true)
                },
                timeoutMs = callTimeoutMs,
            )
        val entries = props["result"] as? JsonArray ?: throw Skip("ref table unreadable")
        val slotOf = HashMap<Int, String?>()
        for (p in entries) {
            val prop = p as? JsonObject ?: continue
            val name = prop.str("name") ?: continue
            // Only properties with integer names are slots. Names such as "length" are skipped.
            val i = name.toIntOrNull() ?: continue
            val value = prop["value"] as? JsonObject
            // A slot holds an object id only when its value is a DOM node. Any other value, or a
            // missing one, is recorded as a null slot.
            slotOf[i] = value?.takeIf { it.str("subtype") == "node" }?.str("objectId")
        }
        // A ref table that does not line up with the snapshot's tree is dropped.
        if (slotOf.size != expected) throw Skip("ref table has ${slotOf.size} entries, page tree has $expected")
        (0 until expected).map { i ->
            async {
                // An empty slot still produces a `Ref`, so list index i stays aligned with page
                // element i.
                val objectId = slotOf[i] ?: return@async Ref(null, null, null)
                // All slots are described in parallel. If one `describeNode` call throws, the
                // whole scope fails and `enrich` reports `Skipped`.
                val node = session.send("DOM.describeNode", buildJsonObject { put("objectId", objectId) }, timeoutMs = callTimeoutMs)["node"] as? JsonObject
                Ref(objectId, node?.int("backendNodeId"), node?.str("frameId"))
            }
        }.awaitAll()
    }

    /** The page's frame tree, or an empty list when it has none. */
    internal suspend fun frameTree(): List<ElementFusion.Frame> {
        // A reply without a `frameTree` object gives an empty list. `run` then reads no AX tree
        // and probes no frames.
        val tree = session.send("Page.getFrameTree", timeoutMs = callTimeoutMs)["frameTree"] as? JsonObject ?: return emptyList()
        return parseFrameTree(tree)
    }

    /** The backend id of the element embedding a frame, or null when it cannot be read. */
    internal suspend fun frameOwner(frameId: String): Int? = try {
        // Any failure other than cancellation becomes null, so one unreadable frame does not fail
        // the probe.
        session.send("DOM.getFrameOwner", buildJsonObject { put("frameId", frameId) }, timeoutMs = callTimeoutMs).int("backendNodeId")
    } catch (cancelled: Throwable) {
        // Cancellation, including the probe's own timeout, is rethrown so the timeout in `enrich`
        // still takes effect.
        if (cancelled is CancellationException) throw cancelled
        null
    }

    /**
     * Reads one frame's full accessibility tree and flattens it. Any failure other than
     * cancellation gives an empty list, so the frame simply contributes no nodes.
     */
    internal suspend fun axTree(frameId: String): List<ElementFusion.AxNode> = try {
        val response = session.send("Accessibility.getFullAXTree", buildJsonObject { put("frameId", frameId) }, timeoutMs = callTimeoutMs)
        val nodes = (response["nodes"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        parseAxTree(nodes, frameId)
    } catch (cancelled: Throwable) {
        if (cancelled is CancellationException) throw cancelled
        emptyList()
    }

    /** Whether the object has a pointer event listener. */
    internal suspend fun listens(objectId: String): Boolean = try {
        // A reply without a `listeners` array counts as no listeners. Only the event types in
        // POINTER_EVENTS count, so a lone "keydown" listener gives false.
        val listeners = session.send("DOMDebugger.getEventListeners", buildJsonObject { put("objectId", objectId) }, timeoutMs = callTimeoutMs)["listeners"] as? JsonArray
        (listeners ?: emptyList()).any { it is JsonObject && it.str("type") in POINTER_EVENTS }
    } catch (cancelled: Throwable) {
        if (cancelled is CancellationException) throw cancelled
        false
    }

    /**
     * Where an anchored element sits now and whether a hit test at its visible
     * center lands on it, first in its own coordinates and then shifted by its
     * frame owner's content box.
     */
    suspend fun place(anchor: Anchor, clip: ElementFusion.Box? = null): Placed? {
        // An element whose box model cannot be read is not placed at all.
        val box = boxOf(anchor.backendId) ?: return null
        // Example: box l=10, t=20, r=110, b=60 with clip r=50 leaves x 10..50 visible, so the
        // center is (30, 40).
        val center = visibleCenter(box, clip)

        // With no hit ids there is nothing to test, so `onTop` is left unknown.
        if (anchor.hits.isEmpty()) return Placed(box, null, center?.first ?: box.cx, center?.second ?: box.cy)
        val direct = if (center != null) hitAt(center) else null
        if (center != null && direct != null && direct in anchor.hits) return Placed(box, true, center.first, center.second)

        val owner = anchor.ownerId
        // The owner's content box is where the frame's content starts on the page. Its left and
        // top give the offset added to frame-local coordinates.
        val frameShift = if (owner != null) boxOf(owner, content = true) else null
        if (frameShift != null) {
            // Example: box (10, 20, 110, 60) inside an owner whose content box starts at (200,
            // 300) becomes (210, 320, 310, 360).
            val translated = ElementFusion.Box(box.l + frameShift.l, box.t + frameShift.t, box.r + frameShift.l, box.b + frameShift.t)
            val via = visibleCenter(translated, clip)
            val nested = if (via != null) hitAt(via) else null
            if (via != null && nested != null && nested in anchor.hits) return Placed(translated, true, via.first, via.second)
        }
        // `onTop` is false only when the direct hit test returned some node that is not in `hits`.
        // If that test failed or had no visible point, it stays null, whatever the shifted test
        // found.
        return Placed(box, if (direct != null) false else null, center?.first ?: box.cx, center?.second ?: box.cy)
    }

    /** Scrolls the element into view, then places it clipped to its frame owner's content box. */
    suspend fun locate(anchor: Anchor): Placed? = withTimeoutOrNull(LOCATE_TIMEOUT_MS) {
        runCatching {
            // A failed scroll, other than cancellation, is ignored, and placement is still
            // attempted from the current position.
            session.send("DOM.scrollIntoViewIfNeeded", buildJsonObject { put("backendNodeId", anchor.backendId) }, timeoutMs = LOCATE_TIMEOUT_MS)
        }.onFailure { if (it is CancellationException) throw it }
        runCatching {
            // Clipping to the owner's content box keeps the tap point inside the visible part of
            // the frame.
            val clip = anchor.ownerId?.let { boxOf(it, content = true) }
            place(anchor, clip)
        }.getOrElse {
            if (it is CancellationException) throw it
            null
        }
    }

    /** The element's border box, or its content box when [content] is set. */
    private suspend fun boxOf(backendId: Int, content: Boolean = false): ElementFusion.Box? = runCatching {
        val model = session.send("DOM.getBoxModel", buildJsonObject { put("backendNodeId", backendId) }, timeoutMs = callTimeoutMs)["model"] as? JsonObject
        // The box model reports border and content as quads; `quadBox` reduces the chosen one to
        // its bounds.
        quadBox(model?.get(if (content) "content" else "border") as? JsonArray)
    }.getOrElse {
        if (it is CancellationException) throw it
        null
    }

    /** The center of the box clipped to [clip]; null when nothing of it is visible. */
    private fun visibleCenter(box: ElementFusion.Box, clip: ElementFusion.Box?): Pair<Double, Double>? {
        val bx = clip?.let { maxOf(box.l, it.l) } ?: box.l
        val by = clip?.let { maxOf(box.t, it.t) } ?: box.t
        val rx = clip?.let { minOf(box.r, it.r) } ?: box.r
        val ry = clip?.let { minOf(box.b, it.b) } ?: box.b
        // An empty or inverted intersection, for example a box wholly left of the clip, means
        // nothing is visible.
        if (rx <= bx || ry <= by) return null
        return (bx + rx) / 2 to (by + ry) / 2
    }

    /** The backend id of the node hit at a point, or null when the query fails. */
    private suspend fun hitAt(at: Pair<Double, Double>): Int? = runCatching {
        val result =
            session.send(
                "DOM.getNodeForLocation",
                buildJsonObject {
                    // CDP takes integer coordinates here, so the point is rounded: 30.5 becomes
                    // 31.
                    put("x", at.first.roundToInt())
                    put("y", at.second.roundToInt())
                    // With user-agent shadow DOM excluded, a hit inside a built-in control reports
                    // the control's own node.
                    put("includeUserAgentShadowDOM", false)
                },
                timeoutMs = callTimeoutMs,
            )
        // A reply without a backend node id gives null, the same as a failed query.
        result.int("backendNodeId")
    }.getOrElse {
        if (it is CancellationException) throw it
        null
    }

    companion object {
        /**
         * The default budget for one whole `enrich` run.
         */
        const val DEFAULT_TIMEOUT_MS: Long = 1_500L
        /**
         * Bounds the whole of `locate`, and also the scroll call inside it.
         */
        const val LOCATE_TIMEOUT_MS: Long = 1_000L
        /**
         * Caps both the frame-owner lookups and the child frames whose AX trees are read.
         */
        const val MAX_FRAMES: Int = 12
        /**
         * Keeps the release in `enrich` from holding up its return for long when CDP is slow.
         */
        private const val RELEASE_TIMEOUT_MS: Long = 300L

        /**
         * Name of the object group that owns every remote object the probe creates, released as a
         * unit by `enrich`.
         */
        private const val GROUP = "mika-elements"

        private val POINTER_EVENTS = setOf("click", "mousedown", "mouseup", "pointerdown", "pointerup", "touchstart", "touchend")

        /**
         * Flattens the frame tree in preorder, so the root frame is first. A frame's own
         * `parentId` wins over the parent implied by nesting. Subtrees deeper than 32 levels, and
         * nodes without a frame id, are left out along with their children.
         */
        fun parseFrameTree(tree: JsonObject): List<ElementFusion.Frame> {
            val out = ArrayList<ElementFusion.Frame>()
            fun walk(node: JsonObject, parent: String?, depth: Int) {
                if (depth > 32) return
                val frame = node["frame"] as? JsonObject ?: return
                val id = frame.str("id") ?: return
                out.add(ElementFusion.Frame(id, frame.str("parentId") ?: parent))
                for (child in (node["childFrames"] as? JsonArray).orEmpty()) {
                    val childNode = child as? JsonObject
                    if (childNode != null) walk(childNode, id, depth + 1)
                }
            }
            walk(tree, null, 0)
            return out
        }

        /** Flattens the AX nodes in depth-first order from each root. */
        fun parseAxTree(nodes: List<JsonObject>, frameId: String): List<ElementFusion.AxNode> {
            val byId = LinkedHashMap<String, JsonObject>()
            for (node in nodes) {
                val id = node.str("nodeId")
                if (id != null) byId[id] = node
            }
            val parentOf = HashMap<String, String>()
            for ((id, node) in byId) {
                val parent = node.str("parentId")
                if (parent != null) parentOf[id] = parent
                for (child in (node["childIds"] as? JsonArray).orEmpty()) {
                    val childId = (child as? JsonPrimitive)?.contentOrNull
                    if (childId != null) parentOf.putIfAbsent(childId, id)
                }
            }
            val order = LinkedHashMap<String, Int>()
            // A root is a node with no known parent, or whose parent is missing from the reply.
            // Only nodes reachable from some root are emitted.
            val roots = byId.keys.filter { key ->
                val parent = parentOf[key]
                parent == null || !byId.containsKey(parent)
            }
            for (root in roots) {
                val stack = ArrayDeque(listOf(root))
                while (stack.isNotEmpty()) {
                    val id = stack.removeLast()
                    if (!order.containsKey(id) && byId.containsKey(id)) {
                        // The index is the node's preorder position across all roots. It is the
                        // order value passed to `AxNode`.
                        order[id] = order.size
                        val kids = (byId.getValue(id)["childIds"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                        // Children are pushed in reverse so the first child is popped first,
                        // keeping document order. The visited check stops a node from being
                        // emitted twice.
                        for (kid in kids.asReversed()) stack.addLast(kid)
                    }
                }
            }
            return order.keys.map { id ->
                val node = byId.getValue(id)
                ElementFusion.AxNode(
                    id,
                    parentOf[id],
                    node.str("frameId") ?: frameId,
                    order.getValue(id),
                    node.int("backendDOMNodeId"),
                    ((node["role"] as? JsonObject)?.get("value") as? JsonPrimitive)?.contentOrNull ?: "",
                    ((node["name"] as? JsonObject)?.get("value") as? JsonPrimitive)?.contentOrNull ?: "",
                    (node["ignored"] as? JsonPrimitive)?.booleanOrNull == true,
                    states(node["properties"] as? JsonArray),
                )
            }
        }

        /** Names of the AX properties that are set. */
        private fun states(props: JsonArray?): Set<String> {
            val out = HashSet<String>()
            for (p in props.orEmpty()) {
                val prop = p as? JsonObject ?: continue
                val name = prop.str("name") ?: continue
                val value = (prop["value"] as? JsonObject)?.get("value") as? JsonPrimitive ?: continue
                // A boolean value counts as it stands. Any other value, numbers included, counts
                // as set when its text is non-empty and not "false" or "undefined". For example,
                // "level" 2 is set, while "invalid" "false" is not.
                val on = value.booleanOrNull
                    ?: value.contentOrNull?.let { it.isNotEmpty() && it != "false" && it != "undefined" }
                    ?: false
                if (on) out.add(name)
            }
            return out
        }

        /** The bounding box of a CDP quad (four x,y points). */
        fun quadBox(q: JsonArray?): ElementFusion.Box? {
            if (q == null) return null
            val v = q.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
            // The quad must yield at least eight numbers. For example, [0,0,100,0,100,50,0,50]
            // gives Box(0, 0, 100, 50).
            if (v.size < 8) return null
            val xs = listOf(v[0], v[2], v[4], v[6])
            val ys = listOf(v[1], v[3], v[5], v[7])
            return ElementFusion.Box(xs.min(), ys.min(), xs.max(), ys.max())
        }

        /**
         * Only JSON strings are returned. A number or boolean under the key gives null.
         */
        internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * `intOrNull` parses the primitive's content, so a value that is not an integer gives
         * null.
         */
        internal fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull

        /**
         * Converts elapsed nanoseconds to whole milliseconds, truncating: 2_999_999 ns gives 2.
         */
        private fun ms(since: Long): Long = (System.nanoTime() - since) / 1_000_000
    }

    /**
     * Thrown when the ref table is absent or misaligned. Its message becomes the `Skipped` reason.
     */
    private class Skip(message: String) : Exception(message)
}
