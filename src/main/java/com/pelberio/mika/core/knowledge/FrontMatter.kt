package com.pelberio.mika.core.knowledge

/** The `---` block at the top of a SKILL.md or guide: flat `key: value` fields, `[a, b]` or `- item` lists. */
object FrontMatter {
    /** The fields and the body after the block; no block gives no fields and the whole text. */
    fun parse(md: String): Pair<Map<String, Any?>, String> {
        val lines = md.replace("\r\n", "\n").split("\n")
        if (lines.firstOrNull()?.trimEnd() != "---") return emptyMap<String, Any?>() to md
        val close = (1 until lines.size).firstOrNull { lines[it].trimEnd() == "---" } ?: return emptyMap<String, Any?>() to md
        val fields = linkedMapOf<String, Any?>()
        var listKey: String? = null
        for (line in lines.subList(1, close)) {
            val item = line.trim()
            if (item.startsWith("- ") && listKey != null) {
                @Suppress("UNCHECKED_CAST")
                (fields[listKey] as MutableList<String>) += unquote(item.drop(2))
                continue
            }
            val i = line.indexOf(':')
            if (i <= 0) continue
            val key = line.substring(0, i).trim()
            val value = line.substring(i + 1).trim()
            listKey = null
            fields[key] = when {
                value.isEmpty() -> mutableListOf<String>().also { listKey = key }
                value.startsWith("[") && value.endsWith("]") ->
                    value.substring(1, value.length - 1).split(',').map { unquote(it.trim()) }.filter { it.isNotEmpty() }
                else -> unquote(value)
            }
        }
        return fields to lines.drop(close + 1).joinToString("\n")
    }

    private fun unquote(s: String) =
        if (s.length >= 2 && (s[0] == '"' || s[0] == '\'') && s.last() == s[0]) s.substring(1, s.length - 1) else s
}
