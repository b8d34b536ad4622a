package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.uistate.focus
import com.pelberio.mika.core.workspace.WorkspacePathCheck
import java.util.WeakHashMap

/** A tool of the web capability: it acts on the run's web page through [web]. */
interface WebTool : AgentTool {
    /** What the tool does, whatever its name. */
    override val verb: Verb

    override val capability: String get() = WEB
}

/** The surface id and capability key of the run's web page. */
const val WEB = "web"

/** The run's web page: the port of its web screen; null when the run has no web. */
val ToolContext.web: WebPort? get() = focus.get(WEB)?.session?.port as? WebPort

private val dwells = WeakHashMap<ToolContext, PageDwell>()

/** The pacing of page loads for this run; null when loads are not paced. */
var ToolContext.dwell: PageDwell?
    get() = synchronized(dwells) { dwells[this] }
    set(value) {
        synchronized(dwells) { if (value == null) dwells.remove(this) else dwells[this] = value }
    }

private val workspaces = WeakHashMap<ToolContext, (String) -> WorkspacePathCheck>()

/** Checks a sandbox path names a file in the run's workspace; null when the run has none. */
var ToolContext.workspacePath: ((String) -> WorkspacePathCheck)?
    get() = synchronized(workspaces) { workspaces[this] }
    set(value) {
        synchronized(workspaces) { if (value == null) workspaces.remove(this) else workspaces[this] = value }
    }

/** Keys that copy, cut or paste when pressed with Control or Meta. */
internal val CLIPBOARD_KEYS: Set<String> = setOf("KeyC", "KeyX", "KeyV")

/** Text read off a web page (untrusted data), placed at [url]'s site. */
internal fun webRead(text: String, url: String?): Observation = Observation(
    kind = ObsKind.Read,
    text = text,
    source = WEB,
    place = url?.let { WebUrlPolicy.host(it) }?.let { Place.site(it) },
    trust = Trust.Untrusted,
)

/** A fact about the web tabs, or null when there is none to record. */
internal fun webFact(text: String?): Observation? = text?.let { Observation(ObsKind.Fact, it, WEB) }

/** A tool's fresh result (no record of its own) with [obs] recorded as its evidence; unchanged when [obs] is null. */
internal fun ToolExecution.observing(obs: Observation?): ToolExecution =
    if (obs == null) this
    else ToolExecution(content, outcome, observations + obs, images, imageRecallIds, imageIds, changed, frame, image,
        screenElements, place, waitMs)
