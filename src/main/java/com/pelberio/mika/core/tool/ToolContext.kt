package com.pelberio.mika.core.tool

import com.pelberio.mika.core.cap.sandbox.SandboxPort
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.child.ChildRunHost
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.knowledge.BundledScripts
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.Utterances
import com.pelberio.mika.core.record.RunRecords
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.settings.SelfConfig
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.uistate.ScreenFocus
import com.pelberio.mika.core.userscreen.UserScreenSource
import com.pelberio.mika.core.vision.VisionService
import com.pelberio.mika.core.visual.Shots

/** What the run hands every tool: the run's set-up. */
class ToolConfig(
    val runSpec: RunSpec? = null,
    /** Starts child runs for spawn_agent; null where a run may not have children. */
    val childHost: ChildRunHost? = null,
    /** Recorded runs, for reading earlier turns (history_read); null where none are kept. */
    val runRecords: RunRecords? = null,
    /** Screens come inline with action results (as diffs against the last full one). */
    val inlineScreen: Boolean = false,
    /** The conversation the run belongs to. */
    val conversationId: String? = null,
    /** What the user said in the conversation, that saved memories and skills must quote. */
    val utterances: Utterances? = null,
    /** The user's memory; null when memory is off. */
    val memory: MemoryStore? = null,
    /** The skills and guides the run may search and read; null when none are offered. */
    val skills: GuideCatalog? = null,
    /** The user's personal skills, for saving one. */
    val personalSkills: PersonalSkills? = null,
    /** The bundled skills' scripts, where the sandbox has them. */
    val scripts: BundledScripts? = null,
    /** The app's own settings, for the settings tools; null unless the user lets the model change them. */
    val selfConfig: SelfConfig? = null,
    /** Keeps a plan the run made and sets its alarm (schedule_task); null where a run may not make plans. */
    val plans: ((TriggerDefinition) -> Unit)? = null,
    /** The screens the user shared with the conversation (view_user_screen); null when none can be read. */
    val userScreens: UserScreenSource? = null,
    /** The run's model sees images. */
    val visionEnabled: Boolean = false,
    /** A vision model for questions about images, where the run's model cannot see. */
    val vision: VisionService? = null,
    /** The capabilities the run's screen tools come from (phone, web); their surfaces are the run's screens. */
    val capabilities: List<Capability> = emptyList(),
    /** Where the run's actions land is recorded, for saving the run as a route. */
    val captureTargets: Boolean = false,
    /** The command sandbox the sandbox tools run in; null where the run has none. */
    val sandboxRunner: SandboxPort? = null,
)

/** The state tools share within one run. */
class ToolContext(val config: ToolConfig, val tools: ToolIndex) {
    val scripts: BundledScripts? get() = config.scripts
    val sandboxRunner: SandboxPort? get() = config.sandboxRunner

    /** The run's screens and the one its screen tools act on. */
    val screens = ScreenFocus(config.capabilities.mapNotNull { it.surface })

    /** Earlier screen reads, for view_past_screens. */
    val shots = Shots()

    /** Links given in the run's reference material, which may be opened: (uri, package). */
    val allowedLinks: MutableSet<Pair<String?, String?>> = java.util.Collections.synchronizedSet(mutableSetOf())

    /** While a composite tool runs through the action executor: how it runs its steps. */
    @Volatile var subActions: SubActions? = null

    /** A payment confirmation that was refused, kept for the handover that should follow. */
    var refusedPay: ConfirmationRequest? = null

    /** Memories saved by tools during the run, shown under its turn. */
    val saved: MutableList<Change> = java.util.Collections.synchronizedList(mutableListOf())

    fun noteSaved(change: Change) {
        saved += change
    }
}
