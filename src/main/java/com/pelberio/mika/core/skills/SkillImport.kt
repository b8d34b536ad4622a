/*
 * Turns shared SKILL.md text into a pending PersonalSkill with a caller-given id, or a rejection
 * code. Checks run in a fixed order and stop at the first failure: raw length, cleaning plus
 * SkillDrafter.validate, builtin name clash, then clash with an open draft. The store is only read
 * here; saving the Ready result is left to the caller.
 */
package com.pelberio.mika.core.skills

import com.pelberio.mika.core.knowledge.FrontMatter

/** 导入别人写的 SKILL.md:清洗、经 [SkillDrafter.validate] 校验后作为待审批草稿。 */
object SkillImport {
    sealed interface Result {
        data class Ready(val id: String, val skill: PersonalSkill) : Result
        data class Rejected(val problem: String) : Result
    }

    // 只属于本机的 front matter 字段,分享时剥掉
    private val LOCAL_FIELDS = listOf("updates", "learned_from", "source")

    /** 分享用的 markdown:统一换行并剥掉本机字段。 */
    fun shareable(markdown: String): String = LOCAL_FIELDS.fold(markdown.replace("\r\n", "\n")) { m, key -> PersonalSkills.withoutField(m, key) }

    /** 纯门控:长度 → 剥围、清洗并标 source → 校验 → 撞名(内建名、未结草稿)→ [Result.Ready]。 */
    fun prepare(
        raw: String, store: PersonalSkills, builtinNames: Set<String>,
        toolNames: Set<String>, scriptTool: String?, runnableScripts: Set<String> = emptySet(),
        id: String, now: Long,
    ): Result {
        // This limit applies to the raw text; validate then applies its own smaller limit to the
        // cleaned document.
        if (raw.length > 8000) return Result.Rejected("too_long")
        // Local fields, including any incoming source, are stripped before source is set, so an
        // import always ends up with source: imported.
        val md = PersonalSkills.withField(shareable(SkillDrafter.stripFence(raw)), "source", "imported")
        SkillDrafter.validate(md, toolNames, scriptTool, runnableScripts)?.let { return Result.Rejected(it) }
        // validate already required a name matching NAME, so this cast finds a string.
        val name = FrontMatter.parse(md).first["name"] as String
        if (name in builtinNames) return Result.Rejected("builtin_name")
        // A clash counts if any pending draft has this name or names it in replacesDraftOf.
        if (store.pending().any { it.name == name || it.replacesDraftOf == name }) return Result.Rejected("draft_pending")
        val existing = store.get(name)
        // If the name already exists, the draft carries that name and the fingerprint of its
        // current markdown; a new name leaves both null.
        val sk = PersonalSkill(
            name, md, SkillStatus.pending, null, existing?.name, now, emptyList(),
            existing?.let { PersonalSkills.fingerprint(it.markdown) }, "imported",
        )
        return Result.Ready(id, sk)
    }
}
