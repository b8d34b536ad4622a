package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.UiElement
import kotlin.math.roundToInt

/**
 * Joins the page script's element walk with Chrome's accessibility tree: controls the walk
 * cannot reach (cross-origin frames, closed shadow roots) are added from the AX tree, and plain
 * page elements with pointer listeners are marked as controls.
 */
object ElementFusion {
    /** A box in CSS pixels of the page. */
    data class Box(val l: Double, val t: Double, val r: Double, val b: Double) {
        val cx: Double get() = (l + r) / 2
        val cy: Double get() = (t + b) / 2
    }

    data class Frame(val id: String, val parent: String?)

    data class AxNode(
        val id: String,
        val parentId: String?,
        val frameId: String,
        val order: Int,
        val backendId: Int?,
        val role: String,
        val name: String,
        val ignored: Boolean,
        val states: Set<String>,
    )

    /**
     * [pageIds] are the page elements' backend ids (index-aligned with [page]); [owners] maps a
     * frame owner's backend id to its frame; [boxes] and [onTops] are by backend id; [listeners]
     * are indices of page elements found to listen for pointer events; [scale] is view pixels per
     * CSS pixel of a [width] x [height] view.
     */
    class Input(
        val page: List<UiElement>,
        val pageIds: List<Int?>,
        val owners: Map<Int, String>,
        val frames: List<Frame>,
        val ax: List<AxNode>,
        val boxes: Map<Int, Box> = emptyMap(),
        val onTops: Map<Int, Boolean> = emptyMap(),
        val listeners: Set<Int> = emptySet(),
        val scale: Double,
        val width: Int,
        val height: Int,
    )

    /** An AX node to add, with the backend id of the element owning its frame (null in the main frame). */
    class Candidate(val node: AxNode, val ownerId: Int?)

    enum class Origin { PAGE, AX }

    /**
     * The fused [elements]; [omitted] candidates could not be shown; [pageRefs] maps refs to the
     * page script's refs (null when every ref is the page's own); [backendIds] and [origins] are by ref.
     */
    class Result(
        val elements: List<UiElement>,
        val omitted: Int,
        val pageRefs: Map<String, String>?,
        val backendIds: Map<String, Int>,
        val origins: Map<String, Origin>,
    )

    private const val MAX_CANDIDATES = 60
    private const val MAX_PROBES = 40

    private val CONTROL_ROLES = setOf(
        "button", "link", "textbox", "searchbox", "checkbox", "radio", "combobox", "menuitem",
        "menuitemcheckbox", "menuitemradio", "tab", "switch", "slider", "spinbutton", "option", "treeitem",
    )
    private val TEXT_ROLES = setOf("textbox", "searchbox", "combobox", "spinbutton")

    /** Controls in the AX tree the page walk did not list and that are not inside a control it did list. */
    fun candidates(input: Input): List<Candidate> {
        val known = input.pageIds.filterNotNull().toSet()
        val listedControls = input.pageIds.filterIndexed { i, n -> n != null && input.page[i].meaningful }.filterNotNull().toSet()
        val byId = input.ax.associateBy { it.id }
        val ownerOf = input.owners.entries.associate { (n, frame) -> frame to n }
        val mainFrame = input.frames.firstOrNull()?.id
        return input.ax.asSequence()
            .filter { !it.ignored && it.role in CONTROL_ROLES && it.backendId != null && it.backendId !in known }
            .filter { it.name.isNotBlank() || it.role in TEXT_ROLES }
            .filter { node -> ancestors(node, byId).none { it.backendId in listedControls } }
            .map { Candidate(it, if (it.frameId == mainFrame) null else ownerOf[it.frameId]) }
            .take(MAX_CANDIDATES)
            .toList()
    }

    /** Backend ids of [node] and everything under it: a hit on any of them is a hit on it. */
    fun subtreeIds(ax: List<AxNode>, node: AxNode): Set<Int> {
        val byId = ax.associateBy { it.id }
        return ax.filter { it === node || ancestors(it, byId).any { a -> a.id == node.id } }.mapNotNull { it.backendId }.toSet()
    }

    /** Indices of named page elements that are not controls, to ask whether they listen for pointer events. */
    fun listenerProbes(input: Input): List<Int> =
        input.page.indices.filter { i ->
            val e = input.page[i]
            input.pageIds.getOrNull(i) != null && !e.meaningful && e.role != "frame" && e.name.isNotBlank()
        }
            .take(MAX_PROBES)

    fun fuse(input: Input): Result {
        val backendIds = LinkedHashMap<String, Int>()
        val origins = LinkedHashMap<String, Origin>()
        val elements = input.page.mapIndexed { i, e ->
            input.pageIds.getOrNull(i)?.let { backendIds[e.ref] = it }
            origins[e.ref] = Origin.PAGE
            if (i in input.listeners) e.copy(meaningful = true, clickable = true) else e
        }.toMutableList()
        var omitted = 0
        for (c in candidates(input)) {
            val n = c.node.backendId ?: continue
            val box = input.boxes[n]
            if (box == null || input.onTops[n] == false) {
                omitted++
                continue
            }
            val bounds = listOf(box.l, box.t, box.r, box.b).map { (it * input.scale).roundToInt() }
            if (bounds[2] <= 0 || bounds[3] <= 0 || bounds[0] >= input.width || bounds[1] >= input.height) {
                omitted++
                continue
            }
            val ref = "@e${elements.size + 1}"
            elements += UiElement(
                ref = ref,
                role = c.node.role,
                name = c.node.name,
                resourceId = null,
                bounds = bounds,
                centerX = (box.cx * input.scale).roundToInt(),
                centerY = (box.cy * input.scale).roundToInt(),
                editable = c.node.role in TEXT_ROLES && "readonly" !in c.node.states && "disabled" !in c.node.states,
                focused = "focused" in c.node.states,
                clickable = true,
                meaningful = true,
            )
            backendIds[ref] = n
            origins[ref] = Origin.AX
        }
        val added = elements.size > input.page.size
        val pageRefs = if (added) input.page.associate { it.ref to it.ref } else null
        return Result(elements, omitted, pageRefs, backendIds, origins)
    }

    private fun ancestors(node: AxNode, byId: Map<String, AxNode>): Sequence<AxNode> =
        generateSequence(node.parentId?.let(byId::get)) { it.parentId?.let(byId::get) }.take(64)
}
