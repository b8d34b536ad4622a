package com.pelberio.mika.core.knowledge

import kotlinx.serialization.Serializable

import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.memory.SensitiveFilter
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.parseArgs
import com.pelberio.mika.core.tool.str

/** Where a user's notes on an app stand: drafted and awaiting review, on trial, or verified by a run. */
enum class AppKnowledgeStage { Draft, Trial, Verified }

/** The user's notes on app [appName]; [revises] is the id of the notes in use they would replace. */
@Serializable
data class AppKnowledge(
    val id: String,
    val appName: String,
    val stage: AppKnowledgeStage,
    val markdown: String,
    val revises: String?,
    val at: Long,
)

/** Where app notes wait for review and are kept once taken into use. */
interface AppKnowledgeDraftStore {
    /** Counts one run that tried notes [name], [ok] when it was verified. */
    fun recordTrial(name: String, ok: Boolean)

    fun all(): List<AppKnowledge>

    /** The notes on [appName] in use (on trial or verified), if any. */
    fun inUse(appName: String): AppKnowledge?

    /** Keeps [draft] for review; false when it was not kept. */
    fun putPending(draft: AppKnowledge): Boolean
}

/** What a finished run leaves for drafting app notes from it. */
data class AppRunInput(
    val runId: String,
    val goal: String,
    val end: TaskState,
    val outcome: RunOutcome,
    val events: List<RunEvent>,
    val tools: ToolIndex,
)

/** An app a run worked in: its guide's [name] (the package when it has none) and [display] name. */
data class TouchedApp(val name: String, val display: String)

/** Writes notes on an app from a run that worked in it, by the light [model]. */
class AppKnowledgeDrafter(private val model: ChatModel) {
    /**
     * Notes on [app] from [run], building on the bundled guide [builtIn] and the notes in use
     * [current]; null when the model saw nothing worth noting or its notes hold a secret.
     */
    suspend fun draft(run: AppRunInput, app: TouchedApp, builtIn: String?, current: AppKnowledge?, id: String, at: Long): AppKnowledge? {
        val steps = run.events.filterIsInstance<RunEvent.ModelReply>().filter { it.acted && it.tool != null }
            .joinToString("\n") { "- ${it.tool} ${it.toolArgs.orEmpty()}" }.ifEmpty { "-" }
        val ended = if (run.end is TaskState.Succeeded) "done (${run.outcome.wire})" else "not done (${run.outcome.wire})"
        val ask = "App: ${app.display}\n\nTask: ${run.goal}\n\nEnded: $ended\n\nSteps:\n$steps\n\n" +
            "Bundled guide:\n${builtIn ?: "-"}\n\nNotes in use:\n${current?.markdown ?: "-"}"
        val reply = model.complete(Prompts.role("app_notes"), listOf(Message(Role.User, listOf(Part.Text(ask)), Author.User)), listOf(NOTES.spec()))
        val call = reply.parts.filterIsInstance<Part.ToolCall>().firstOrNull { it.name == NOTES.name } ?: return null
        val md = SkillDrafter.stripFence(parseArgs(call.argsJson).argStr("markdown").orEmpty()).trim()
        if (md.isEmpty() || md.length > MAX_LENGTH || SensitiveFilter.hit(md) != null) return null
        return AppKnowledge(id, app.name, AppKnowledgeStage.Draft, md, current?.id, at)
    }

    companion object {
        private const val MAX_LENGTH = 4000
        private val NOTES = ToolDef("app_notes", "Write the notes on the app this run shows, as a whole markdown document.", mapOf(
            "markdown" to str("The notes: where things are in the app and how to get a kind of task done there."),
        ), listOf("markdown"))

        /**
         * The apps [events] show the run acting in: each app observed and followed by a call of a
         * tool in [tools] that has a verb, named after its guide in [knowledge] when there is one.
         */
        fun touched(events: List<RunEvent>, tools: ToolIndex, knowledge: GuideCatalog): List<TouchedApp> {
            var app: String? = null
            val acted = linkedSetOf<String>()
            for (e in events) {
                if (e is RunEvent.Observed && e.place != null) app = e.place.name.takeIf { e.place.kind == PlaceKind.App }
                if (e is RunEvent.ToolResult && tools.verb(e.tool) != null) app?.let { acted += it }
            }
            val guides = knowledge.items.filter { it.kind == "app" }
            return acted.map { pkg ->
                val guide = guides.firstOrNull { it.name == pkg || pkg in it.aliases }
                TouchedApp(guide?.name ?: pkg, guide?.display ?: pkg)
            }.distinctBy { it.name }
        }
    }
}
