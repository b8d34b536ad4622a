package com.pelberio.mika.core.skills

/** 本次回合关于 skill 的记事:正文,以及可选的草稿 id 与被暂停的技能。 */
data class SkillNote(
    val text: String,
    val draftId: String? = null,
    val suspended: String? = null,
)
