package com.pelberio.mika.core.skills

import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.SensitiveFilter
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.parseArgs
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.verify.AnswerSource

// 会对设备或外界产生动作的 verb。
private val ACTION_VERBS = setOf(
    Verb.Tap, Verb.Scroll, Verb.Swipe, Verb.TypeText,
    Verb.ClearText, Verb.Back, Verb.PressKey, Verb.LaunchApp, Verb.ShareText, Verb.Navigate, Verb.Upload,
    Verb.Tabs, Verb.RunCommand, Verb.RunBundledScript, Verb.WriteFile, Verb.ShareFile,
)

/** What a finished run leaves for drafting a skill from it. */
data class DraftInput(
    val runId: String,
    val goal: String,
    val answer: String,
    val sources: List<AnswerSource>,
    val events: List<RunEvent>,
    val toolNames: Set<String>,
    val tools: ToolIndex,
)

sealed class DraftResult {
    /** A pending [skill]; [replacesPending] is the id of the pending draft of the same name it replaces. */
    data class Draft(val skill: PersonalSkill, val replacesPending: String?) : DraftResult()

    /** The model saw nothing worth keeping. */
    data object None : DraftResult()

    /** The model's document failed [problem] (a [SkillDrafter.validate] code, or exists). */
    data class Rejected(val problem: String) : DraftResult()
}

/** Whether a run is worth drafting a skill from. */
object Eligibility {
    /**
     * Why the run is not worth a draft, or null when it is: not_done (not done as asked),
     * skill_followed (it followed [verifiedSkill], which already holds the way) or no_action
     * (no step acted on the device or the outside world).
     */
    fun check(events: List<RunEvent>, verifiedSkill: String?, tools: ToolIndex, done: Boolean): String? {
        if (!done) return "not_done"
        if (verifiedSkill != null) return "skill_followed"
        if (events.none { it is RunEvent.ToolResult && tools.verb(it.tool) in ACTION_VERBS }) return "no_action"
        return null
    }
}

/**
 * Skill documents: the checks every saved, imported or drafted SKILL.md must pass, and the
 * drafting of a new one from a successful run by [model].
 */
class SkillDrafter(private val model: ChatModel) {
    /** Asks [model] for a SKILL.md of the way [input]'s run went; a valid one becomes a pending skill. */
    suspend fun draft(input: DraftInput, skills: PersonalSkills, catalog: GuideCatalog): DraftResult {
        val steps = input.events.filterIsInstance<RunEvent.ModelReply>().filter { it.acted && it.tool != null }
            .joinToString("\n") { "- ${it.tool} ${it.toolArgs.orEmpty()}" }.ifEmpty { "-" }
        val ask = "Task: ${input.goal}\n\nAnswer: ${input.answer}\n\n" +
            "Sources: ${input.sources.joinToString { it.title ?: it.tool }.ifEmpty { "-" }}\n\nSteps:\n$steps\n\n" +
            "Tools: ${input.toolNames.sorted().joinToString()}\n\nSections: ${SECTIONS.joinToString()}"
        val reply = model.complete(Prompts.role("skill_drafter"), listOf(Message(Role.User, listOf(Part.Text(ask)), Author.User)), listOf(DRAFT.spec()))
        val call = reply.parts.filterIsInstance<Part.ToolCall>().firstOrNull { it.name == DRAFT.name } ?: return DraftResult.None
        val md = stripFence(parseArgs(call.argsJson).argStr("markdown").orEmpty()).trim()
        validate(md, input.toolNames + "do_steps", input.tools.nameOf(Verb.RunBundledScript), catalog.runnableScripts())
            ?.let { return DraftResult.Rejected(it) }
        val name = FrontMatter.parse(md).first["name"] as String
        // A draft never takes the name of a bundled skill or of one the user already has.
        if (skills.get(name) != null || catalog.items.any { it.kind != "personal" && it.name == name }) return DraftResult.Rejected("exists")
        val replaces = skills.drafts().entries.firstOrNull { it.value.name == name }?.key
        val skill = PersonalSkill(name, md, SkillStatus.pending, input.runId, replaces, System.currentTimeMillis(), emptyList())
        return DraftResult.Draft(skill, replaces)
    }

    companion object {
        private val DRAFT = ToolDef("draft_skill", "Write the skill this run shows, as a whole SKILL.md.", mapOf(
            "markdown" to str("The SKILL.md: front matter with name and description, then the sections as ## headings."),
        ), listOf("markdown"))

        /** The sections every skill has, each as a `## ` heading, in this order. */
        val SECTIONS = listOf("When to use", "Before you start", "Steps", "Check", "If it goes wrong")

        private const val MAX_LENGTH = 4000
        private val FENCE = Regex("^```[A-Za-z]*\\n([\\s\\S]*?)\\n?```$")
        private val TOOL_REF = Regex("`([a-z][a-z0-9]*(?:_[a-z0-9]+)+)`")
        private val SCRIPT_REF = Regex("([a-z0-9]+(?:-[a-z0-9]+)*/scripts/[A-Za-z0-9_.-]+)")

        /** The document inside a ``` fence wrapped round all of it; other text as it is. */
        fun stripFence(md: String): String = FENCE.find(md.trim())?.groupValues?.get(1) ?: md

        /**
         * The first problem of [md], or null when it is a valid skill: too_long, sensitive,
         * invalid_name, missing_description, missing_section, unknown_tool (a `tool_name` not in
         * [toolNames]) or unrunnable_script (a skill/scripts/file not in [runnableScripts], or any
         * without a [scriptTool] to run it).
         */
        fun validate(md: String, toolNames: Collection<String>, scriptTool: String?, runnableScripts: Set<String>): String? {
            if (md.length > MAX_LENGTH) return "too_long"
            if (SensitiveFilter.hit(md) != null) return "sensitive"
            val (fields, body) = FrontMatter.parse(md)
            if (!PersonalSkills.NAME.matches((fields["name"] as? String).orEmpty())) return "invalid_name"
            if ((fields["description"] as? String).isNullOrBlank()) return "missing_description"
            val headings = body.lines().filter { it.startsWith("## ") }.map { it.removePrefix("## ").trim() }
            if (!headings.containsAll(SECTIONS)) return "missing_section"
            if (TOOL_REF.findAll(body).any { it.groupValues[1] !in toolNames }) return "unknown_tool"
            if (SCRIPT_REF.findAll(body).any { scriptTool == null || it.value !in runnableScripts }) return "unrunnable_script"
            return null
        }
    }
}
