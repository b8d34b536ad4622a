package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.located
import com.pelberio.mika.core.uistate.screen
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.uistate.toPx
import com.pelberio.mika.core.vision.hamming
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

const val DESCRIBE_ROLE = "Optional with element: the element's role as shown in the element list (e.g. button, link, textbox), to tell same-named elements apart."
const val DESCRIBE_TAP = "Instead of ref+snapshotId: the element's visible text or accessible name, as shown on the screen. It must match exactly one element on the screen right now."

/**
 * Turns a located ref into real pixels. Returns null when the ref is unknown, the screen is
 * protected, no screenshot could be taken, or the screen's average hash has drifted more than
 * 8 bits from the one stored with the point. The normalized point is converted against the
 * session's current snapshot, else the last (or a fresh) one.
 */
suspend fun locatedPixel(ctx: ToolContext, ref: String, snapshotId: String): Pair<Int, Int>? {
    // A missing entry covers both an unknown ref and a ref paired with a different snapshotId.
    val (point, hash) = ctx.located.get(ref, snapshotId) ?: return null
    val port = ctx.screen
    // A protected screen is refused before any screenshot is attempted.
    if (port.isProtected()) return null
    val taken = port.screenshotPng() ?: return null
    // Throws if the config has no vision section, so this must only run where vision is set up.
    val vision = ctx.config.vision!!
    // The point was stored against an earlier image. If the screen has changed, the same pixel
    // could land on a different element, so refusing is safer than tapping.
    if (hamming(vision.ops.aHash(taken), hash) > 8) return null
    val snap = ctx.session.peek() ?: ctx.lastOrSnapshot()
    return Pair(toPx(point.x, snap.width), toPx(point.y, snap.height))
}

/**
 * What an action tool targeted, for the result line: the located target when the result carries
 * one, else the name of the element with that ref in the latest snapshot, else the ref itself.
 * Null when the call named no ref.
 */
fun refTarget(o: JsonObject, r: ToolExecution, last: ScreenSnapshot?): String? {
    val ref = argStr(o, "ref") ?: return null
    (r.content["located"] as? JsonPrimitive)?.content?.let { return it }
    // Blank names are skipped so the label falls back to the ref instead of being empty.
    val name = last?.elements?.firstOrNull { it.ref == ref }?.name?.takeIf { it.isNotBlank() }
    return name ?: ref
}
