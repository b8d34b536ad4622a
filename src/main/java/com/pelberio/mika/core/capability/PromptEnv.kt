package com.pelberio.mika.core.capability

/**
 * The runtime inputs a capability section varies on. [offered] is the gate, [inlineScreen] makes a
 * section carry the screen, [screens] counts the screens shown (1 = current only), [open] holds which
 * sections are expanded (`null` = every section counts as open), and [openScreens] counts the screens
 * the open sections show.
 */
class PromptEnv(
    val offered: Set<String>,
    val inlineScreen: Boolean,
    val screens: Int = 1,
    val open: Set<String>? = null,
    val openScreens: Int = screens,
) {
    /**
     * An empty set means nothing is open, unlike null.
     */
    fun isOpen(id: String): Boolean = open == null || id in open

    /**
     * Apply `<!-- needs: a,b -->` line-gates against the offered set: a line dies when ANY cited tool
     * isn't offered, and its marker is stripped when it survives.
     */
    fun gate(text: String): String = text.lines().mapNotNull { line ->
        val m = NEEDS.find(line) ?: return@mapNotNull line
        // Blank entries from stray commas are dropped. A marker naming nothing therefore gates
        // nothing, because all() on an empty list is true.
        val needs = m.groupValues[2].split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // The indentation captured before the marker is kept, so a surviving line stays at its
        // nesting depth.
        if (needs.all { it in offered }) m.groupValues[1] + m.groupValues[3] else null
    }.joinToString("\n")

    private companion object {
        // Tool names with uppercase letters or hyphens don't match, so such a line passes through
        // with its marker intact.
        val NEEDS = Regex("^(\\s*)<!-- needs: ([a-z0-9_, ]+) -->\\s?(.*)$")
    }
}
