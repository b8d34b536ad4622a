package com.pelberio.mika.core.knowledge

import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillStatus
import java.io.File

/** Guides on apps and on sites. */
val KNOWLEDGE_KINDS: Set<String> = setOf("app", "site")

/** Skills: bundled ones and the user's personal ones. */
val SKILL_KINDS: Set<String> = setOf("skill", "personal")

object KnowledgeIndex {
    /** Every kind of entry, in index order. */
    val KINDS: List<String> = listOf("skill", "personal", "app", "site")
}

/** One entry of the catalog: its [files] relative to its folder, SKILL.md first. */
data class GuideInfo(
    val name: String,
    val display: String,
    val kind: String,
    val description: String,
    val aliases: List<String>,
    val files: List<String>,
)

/** What reading an entry gave. */
sealed class GuideView {
    data class Found(val info: GuideInfo, val file: String, val content: String, val truncated: Boolean) : GuideView()
    data class Failed(val error: String, val message: String) : GuideView()
}

/** The note read results carry when bundled scripts can be run; null when they cannot. */
fun toolsNote(offered: Boolean): String? =
    if (offered) "Files under scripts/ can be run with the bundled-script tool; read the others." else null

/**
 * The skills and guides the agent can search and read: bundled ones, one folder each under [dir]
 * with a SKILL.md (its front matter `kind` says skill, app or site; skill when absent), and the
 * user's [personal] skills on trial or in use.
 */
class GuideCatalog(private val dir: File?, private val personal: PersonalSkills?) {
    private val bundled: List<GuideInfo> by lazy {
        dir?.listFiles()?.filter { File(it, SKILL_MD).isFile }?.sortedBy { it.name }?.map { folder ->
            val fields = FrontMatter.parse(File(folder, SKILL_MD).readText()).first
            val files = folder.walkTopDown().filter { it.isFile }.map { it.relativeTo(folder).path }
                .sortedWith(compareBy({ it != SKILL_MD }, { it })).toList()
            info(fields, folder.name, (fields["kind"] as? String)?.takeIf { it in KnowledgeIndex.KINDS } ?: "skill", files)
        }.orEmpty()
    }

    val items: List<GuideInfo>
        get() = bundled + personal?.list().orEmpty().filter { it.status == SkillStatus.active || it.status == SkillStatus.trial }
            .map { info(FrontMatter.parse(it.markdown).first, it.name, "personal", listOf(SKILL_MD)) }

    /**
     * The entries of [kind] (any kind of [among] when null) whose name, display name, aliases or
     * description hold the most of [query]'s words, best first.
     */
    fun find(query: String, kind: String?, among: Set<String>): List<GuideInfo> {
        val words = query.lowercase().split(Regex("[\\s,，、]+")).filter { it.isNotEmpty() }
        return items.filter { it.kind in among && (kind == null || it.kind == kind) }
            .map { g -> g to words.count { w -> (listOf(g.name, g.display, g.description) + g.aliases).any { w in it.lowercase() } } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(MAX_FOUND).map { it.first }
    }

    /** Reads [path] (SKILL.md when null) of entry [name], which may be written kind:name; [note] follows the content. */
    fun view(name: String, path: String?, note: String?, among: Set<String>): GuideView {
        val kind = name.substringBefore(':', "").takeIf { it in KnowledgeIndex.KINDS }
        val bare = if (kind != null) name.substringAfter(':') else name
        val info = items.firstOrNull { it.name == bare && it.kind in among && (kind == null || it.kind == kind) }
            ?: return GuideView.Failed("not_found", "No entry named $name; search for it first.")
        val file = path?.trim()?.removePrefix("./") ?: info.files.first()
        if (file !in info.files) return GuideView.Failed("file_not_found", "$name has no file $file; its files: ${info.files.joinToString()}.")
        val text = if (info.kind == "personal") personal?.get(info.name)?.markdown.orEmpty() else File(File(dir, info.name), file).readText()
        val truncated = text.length > MAX_CONTENT
        val content = text.take(MAX_CONTENT) + (note?.let { "\n\n$it" } ?: "")
        return GuideView.Found(info, file, content, truncated)
    }

    /** The commands of the bundled site guides: each guide's `commands/` files, for the site the guide is named after. */
    private val commands: List<SiteCommand> by lazy {
        bundled.filter { it.kind == "site" }.flatMap { g ->
            g.files.filter { it.startsWith("commands/") }.mapNotNull { f ->
                SiteCommandFile.parse(File(File(dir, g.name), f).readText())?.let { (decl, body) -> SiteCommand(g.name, decl, body) }
            }
        }
    }

    fun hasSiteCommands(): Boolean = commands.isNotEmpty()

    /** The commands of the host [site]: those of its guide or of a domain it lies under. */
    fun siteCommands(site: String): List<SiteCommand> = commands.filter { site == it.site || site.endsWith(".${it.site}") }

    /** Where the entry's scripts are in the sandbox. */
    fun scriptSource(info: GuideInfo): String = "$SANDBOX_SKILLS/${info.name}"

    /** The bundled scripts, as skill/scripts/file. */
    fun runnableScripts(): Set<String> =
        bundled.flatMap { g -> g.files.filter { it.startsWith("scripts/") }.map { "${g.name}/$it" } }.toSet()

    /** The bundled guide [name]'s SKILL.md, or null when none is bundled under that name. */
    fun builtIn(name: String): String? =
        bundled.firstOrNull { it.name == name }?.let { File(File(dir, it.name), SKILL_MD).readText() }

    private fun info(fields: Map<String, Any?>, name: String, kind: String, files: List<String>) = GuideInfo(
        name, (fields["display"] as? String) ?: name, kind,
        (fields["description"] as? String).orEmpty(), (fields["aliases"] as? List<*>).orEmpty().map { it.toString() }, files,
    )

    private companion object {
        const val SKILL_MD = "SKILL.md"
        const val MAX_CONTENT = 12_000
        const val MAX_FOUND = 10
        /** Where the sandbox mounts the bundled skills. */
        const val SANDBOX_SKILLS = "/opt/mika/skills"
    }
}
