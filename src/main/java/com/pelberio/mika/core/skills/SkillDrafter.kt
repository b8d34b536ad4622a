package com.pelberio.mika.core.skills

import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.memory.SensitiveFilter
import com.pelberio.mika.core.tool.Verb

// 会对设备或外界产生动作的 verb。
private val ACTION_VERBS = setOf(
    Verb.Tap, Verb.Scroll, Verb.Swipe, Verb.TypeText,
    Verb.ClearText, Verb.Back, Verb.PressKey, Verb.LaunchApp, Verb.ShareText, Verb.Navigate, Verb.Upload,
    Verb.Tabs, Verb.RunCommand, Verb.RunBundledScript, Verb.WriteFile, Verb.ShareFile,
)

/** Skill documents: the checks every saved, imported or drafted SKILL.md must pass. */
class SkillDrafter {
    companion object {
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
