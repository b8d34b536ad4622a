package com.pelberio.mika.core.skills

import kotlinx.serialization.Serializable

/** Where a personal skill stands: a draft awaiting approval, on trial, in use, or put aside after bad runs. */
@Suppress("EnumEntryName")
enum class SkillStatus { pending, trial, active, suspended }

/**
 * A skill of the user's own: its SKILL.md [markdown], the run it was [learnedFrom], the skill a
 * draft [replacesDraftOf] with the [fingerprint] of the version it replaces, and its last run
 * [outcomes] (SkillResult names).
 */
@Serializable
data class PersonalSkill(
    val name: String,
    val markdown: String,
    val status: SkillStatus,
    val learnedFrom: String?,
    val replacesDraftOf: String?,
    val createdAt: Long,
    val outcomes: List<String>,
    val fingerprint: String? = null,
    val source: String? = null,
)

/** An earlier version of a personal skill, restorable by [id]. */
data class SkillRevision(val id: String, val name: String, val at: Long)

/** How a run that used a skill turned out, as kept in [PersonalSkill.outcomes]. */
@Suppress("EnumEntryName")
enum class SkillResult { verified, unverified, failed, verifier_rejected, unreviewed }
