package com.pelberio.mika.core.general

import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.memory.SensitiveFilter
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.put

/**
 * Saves a skill document the user asked for as a personal skill. The markdown
 * is validated with the drafter's checks, stored at trial, and must quote the
 * user's own request.
 */
internal object SkillSave : AgentTool {
    override val verb = Verb.SkillSave
    override val label = "保存技能"
    override val risk = Risk.Read
    override val def = ToolDef(
        "skill_save",
        Prompts.tool("skill_save"),
        mapOf(
            "markdown" to str(
                "The whole skill document: front matter (name, display, " +
                    "description, aliases) and the five sections, at most " +
                    "4000 characters.",
            ),
            "quote" to str("The user's exact words from this task asking for this skill to be created or changed."),
            "version" to str("Only when changing an existing personal skill: the version skill_read returned for it."),
        ),
        required = listOf("markdown", "quote"),
    )

    /**
     * execute dereferences all three of these config values with !!, so the tool is offered only
     * when every one is set.
     */
    override fun available(ctx: ToolContext) =
        ctx.config.personalSkills != null && ctx.config.skills != null &&
            ctx.config.utterances != null

    override suspend fun execute(arguments: Args, ctx: ToolContext): ToolExecution {
        // This cap is looser than the 4000-character document limit. A longer document reaches
        // validate and comes back as too_long.
        val markdown = arguments.str("markdown", max = 8000)!!
        val quote = arguments.str("quote", max = 1000)!!
        // Null means the caller is creating a skill. An existing skill cannot be changed without a
        // version.
        val expected = arguments.str("version", max = 64)?.trim()
        val personal = ctx.config.personalSkills!!
        val skills = ctx.config.skills!!

        // The quote must be something the user actually said.
        if (!ctx.config.utterances!!.contains(quote)) {
            return fail("quote_not_from_user", Feedback.get("skill.quote_not_from_user"))
        }
        // Sensitive content is never stored.
        if (SensitiveFilter.hit(markdown) != null) {
            return fail("sensitive", Feedback.get("skill.sensitive"), repair = false)
        }

        // Fences and CRLF line endings are removed before any field is edited. The read-back check
        // then compares against exactly the text that was handed to put.
        val original = SkillDrafter.stripFence(markdown).replace("\r\n", "\n")
        // Drop any provenance fields the document claims and mark it as
        // written at the user's request.
        val cleaned = listOf("updates", "learned_from").fold(original) { doc, key ->
            PersonalSkills.withoutField(doc, key)
        }
        val document = PersonalSkills.withField(cleaned, "source", "user")

        // The skill may only reference tools this session offers (plus
        // do_steps) and scripts the catalog can run.
        val scriptTool = ctx.tools.nameOf(Verb.RunBundledScript)
        // The skill name is passed as it appears in ctx.tools.names. The literal "do_steps" is
        // added on top of this session's tools.
        SkillDrafter.validate(
            document,
            ctx.tools.names + "do_steps",
            scriptTool,
            skills.runnableScripts(),
        )?.let { return fail(it, problemText(it)) }
        // Validation has already passed at this point, so the front matter is expected to hold a
        // string name. Without one, this cast throws.
        val name = FrontMatter.parse(document).first["name"] as String

        // A personal skill may not take the name of a non-personal one.
        if (skills.items.any { it.kind != "personal" && it.name == name }) {
            return fail("builtin_name", Feedback.format("skill.builtin_name", "name" to name))
        }
        // No save while a draft with this name is pending.
        if (personal.pending().any { it.name == name }) {
            return fail("draft_pending", Feedback.format("skill.draft_pending", "name" to name))
        }

        // New skills never reuse a name; changing an existing one must name
        // exactly the version just read.
        val existing = personal.get(name)
        if (existing != null) {
            val current = PersonalSkills.version(existing.markdown)
            // An existing skill with no version means a second create under the same name, which
            // is refused.
            if (expected == null) {
                return fail("exists", Feedback.format("skill.exists", "name" to name))
            }
            // A mismatch means the stored document changed after the caller read it.
            if (expected != current) {
                return fail("changed_since_read", Feedback.format("skill.changed_since_read", "name" to name))
            }
        }

        // Every save, update included, goes back to trial. An update keeps the existing
        // learnedFrom and createdAt. A new skill takes the current time.
        val candidate = PersonalSkill(
            name,
            document,
            SkillStatus.trial,
            existing?.learnedFrom,
            null,
            existing?.createdAt ?: System.currentTimeMillis(),
            emptyList(),
            source = "user",
        )
        try {
            personal.put(candidate)
        } catch (e: Exception) {
            return fail("save_failed", Feedback.get("skill.save_failed"), repair = false)
        }
        // Read back to confirm the document was stored.
        val saved = personal.get(name)
        // The document must come back byte for byte, or the save counts as failed.
        if (saved == null || saved.markdown != document) {
            return fail("save_failed", Feedback.get("skill.save_failed"), repair = false)
        }

        return ok {
            put("name", name)
            put("action", if (existing != null) "updated" else "created")
            put("status", saved.status.name)
            // This version is what a later update must pass back as "version".
            put("version", PersonalSkills.version(saved.markdown))
            put("note", Feedback.get("skill.saved"))
        }
    }

    /**
     * Codes not listed here, including sensitive, get the sensitive-content message.
     */
    internal fun problemText(problem: String) = when (problem) {
        "too_long" -> Feedback.format("skill.too_long", "max" to 4000)
        "missing_description" -> Feedback.get("skill.missing_description")
        "invalid_name" -> Feedback.get("skill.invalid_name")
        "missing_section" -> Feedback.format(
            "skill.missing_section",
            "sections" to SkillDrafter.SECTIONS.joinToString { "## $it" },
        )
        "unknown_tool" -> Feedback.get("skill.unknown_tool")
        "unrunnable_script" -> Feedback.get("skill.unrunnable_script")
        else -> Feedback.get("skill.sensitive")
    }
}
