package com.pelberio.mika.core.knowledge

import kotlinx.serialization.json.JsonObject

/**
 * A site command: a script under `commands/` of a site guide, run in the page with the arguments its front
 * matter declares (`name`, `description`, `args: [query, page?]`, where a trailing `?` makes one optional).
 */
object SiteCommandFile {
    /** What a command declares: its [name], what it does, and its arguments (name to whether it is required). */
    data class Decl(val name: String, val description: String, val args: Map<String, Boolean>)

    /** The declaration and script of a command file; null when it declares no name. */
    fun parse(text: String): Pair<Decl, String>? {
        val (fields, body) = FrontMatter.parse(text)
        val name = (fields["name"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        val args = (fields["args"] as? List<*>).orEmpty().map { it.toString() }.associate { it.removeSuffix("?") to !it.endsWith("?") }
        return Decl(name, (fields["description"] as? String).orEmpty(), args) to body
    }

    /** Why [args] do not fit [decl]; null when they do. */
    fun checkArgs(decl: Decl, args: JsonObject): String? {
        args.keys.firstOrNull { it !in decl.args }?.let {
            return "${decl.name} takes no argument $it; it takes: ${decl.args.keys.joinToString().ifEmpty { "none" }}."
        }
        return decl.args.entries.firstOrNull { it.value && it.key !in args }?.let { "${decl.name} needs the argument ${it.key}." }
    }
}

/** One command of [site] (a host; its subdomains share it). */
class SiteCommand(val site: String, val decl: SiteCommandFile.Decl, val body: String)
