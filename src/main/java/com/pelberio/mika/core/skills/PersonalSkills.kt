/*
 * Defines the store contract for personal skills (approved ones, drafts keyed by id, optional
 * revisions) plus stateless helpers for skill names, content hashes and front-matter edits.
 * version is the first 12 hex characters of fingerprint. The helpers withField and withoutField
 * use the same scan: fold CRLF to LF, require a first line of "---", find the next "---", and
 * match keys only on lines between the two. With no closed front matter, both return the input
 * unchanged.
 */
package com.pelberio.mika.core.skills

import java.security.MessageDigest

/** 用户的个人技能存储:已批准的技能、待审批的草稿,以及可选的版本历史。 */
interface PersonalSkills {
    fun list(): List<PersonalSkill>
    fun get(name: String): PersonalSkill?
    fun put(s: PersonalSkill)

    /** 用 [transform] 改写名为 [name] 的技能;它返回 null 时不改,结果为 null。 */
    fun update(name: String, transform: (PersonalSkill) -> PersonalSkill?): PersonalSkill?
    fun remove(name: String)

    /** 以草稿 id 为键的草稿。 */
    fun drafts(): Map<String, PersonalSkill>
    fun putPending(id: String, s: PersonalSkill)

    /** 等用户审批的草稿。 */
    fun pending(): List<PersonalSkill>

    // 默认没有版本历史。
    fun revisions(name: String): List<SkillRevision> = emptyList()

    /** 恢复某个版本;默认不支持,返回 false。 */
    fun restore(revision: String): Boolean = false

    /** 批准草稿,可带用户编辑过的 markdown。 */
    fun approve(id: String, editedMarkdown: String? = null): PersonalSkill

    /** 拒绝草稿。 */
    fun reject(id: String)

    companion object {
        /** 技能名:小写字母数字,以单个 hyphen 分段,首尾不能是 hyphen。 */
        val NAME = Regex("[a-z0-9]+(?:-[a-z0-9]+)*")

        /** 指纹的前 12 位。 */
        fun version(markdown: String): String = fingerprint(markdown).take(12)

        /** markdown 的 SHA-256 十六进制串。 */
        fun fingerprint(markdown: String): String = MessageDigest.getInstance("SHA-256")
            .digest(markdown.toByteArray()).joinToString("") { "%02x".format(it) }

        /** 把 front matter 的 name 设为 [name]。 */
        fun withName(markdown: String, name: String): String = withField(markdown, "name", name)

        /** 设置或改写 front matter 的一个字段(重复的只留第一处,缺则插在结尾 `---` 前);没有 front matter 则原样返回。 */
        fun withField(markdown: String, key: String, value: String): String {
            // split keeps a trailing empty element, so a final newline survives the later join,
            // but CRLF endings come back as LF.
            val lines = markdown.replace("\r\n", "\n").split("\n").toMutableList()
            if (lines.firstOrNull()?.trimEnd() != "---") return markdown
            // The search starts at index 1 so the opening marker is never taken as the close;
            // trimEnd lets markers with trailing spaces count.
            val close = (1 until lines.size).firstOrNull { lines[it].trimEnd() == "---" } ?: return markdown
            val hits = (1 until close).filter { isField(lines[it], key) }
            // Inserting at close pushes the marker down, e.g. "---\nname: a\n---" with
            // source=imported becomes "---\nname: a\nsource: imported\n---".
            if (hits.isEmpty()) lines.add(close, "$key: $value")
            else {
                lines[hits.first()] = "$key: $value"
                // Extra copies are removed from the highest index down so the earlier indices stay
                // valid during removal.
                for (i in hits.drop(1).reversed()) lines.removeAt(i)
            }
            return lines.joinToString("\n")
        }

        /** 删掉 front matter 中的某字段;不在 front matter 里则原样返回。 */
        fun withoutField(markdown: String, key: String): String {
            val lines = markdown.replace("\r\n", "\n").split("\n").toMutableList()
            if (lines.firstOrNull()?.trimEnd() != "---") return markdown
            val close = (1 until lines.size).firstOrNull { lines[it].trimEnd() == "---" } ?: return markdown
            val hits = (1 until close).filter { isField(lines[it], key) }
            // An absent key returns the original text, CRLF endings included, not the normalized
            // one.
            if (hits.isEmpty()) return markdown
            for (i in hits.reversed()) lines.removeAt(i)
            return lines.joinToString("\n")
        }

        private fun isField(line: String, key: String): Boolean {
            val i = line.indexOf(':')
            // The trimmed text before the first colon must equal key, so "  name : x" matches
            // "name", while a line without a colon or starting with ":" never matches.
            return i > 0 && line.substring(0, i).trim() == key
        }
    }
}
