package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ModelRole

/**
 * Which of the model configs each [ModelRole] routes to.
 */
data class RoleChoices(
    /** Null when no main config is chosen. */
    val main: String? = null,
    val vision: RoleChoice = RoleChoice.Off,
    val light: RoleChoice = RoleChoice.SameAsMain,

    /**
     * Pinned reasoning-effort level per role. Absent key == this role has no pinned effort.
     * Keyed by role, not by config id; changing a role's choice drops its pinned level.
     */
    val reasoningEfforts: Map<ModelRole, String> = emptyMap(),
) {
    /**
     * Main is never Off or SameAsMain; it is null when no main config is chosen.
     */
    operator fun get(role: ModelRole): RoleChoice? = when (role) {
        ModelRole.Main -> main?.let(RoleChoice::Model)
        ModelRole.Vision -> vision
        ModelRole.Light -> light
    }

    /** Which config, if any, handles [role] right now. */
    fun resolve(role: ModelRole): String? = when (val choice = get(role)) {
        is RoleChoice.Model -> choice.configId
        RoleChoice.SameAsMain -> main
        RoleChoice.Off, null -> null
    }

    /** Config ids referenced by any role. */
    val referenced: Set<String>
        get() = ModelRole.entries.mapNotNull { resolve(it) }.toSet()

    fun with(role: ModelRole, choice: RoleChoice) = when (role) {
        // Main accepts only a Model, and Light rejects Off; either case returns null.
        ModelRole.Main -> (choice as? RoleChoice.Model)?.let { copy(main = it.configId) }
        ModelRole.Vision -> copy(vision = choice)
        ModelRole.Light -> if (choice == RoleChoice.Off) null else copy(light = choice)
    }?.let { next ->
        // A different choice drops the role's pinned level; null means the choice isn't allowed for the role.
        if (get(role) == choice) next else next.copy(reasoningEfforts = reasoningEfforts - role)
    }

    /**
     * The level pinned for whatever [role] currently resolves to, so a [RoleChoice.SameAsMain] role
     * uses the level pinned for Main.
     */
    fun reasoningEffort(role: ModelRole): String? = when (val choice = get(role)) {
        is RoleChoice.Model -> reasoningEfforts[role]
        // With no main config there is no level, even if one is still pinned for Main.
        RoleChoice.SameAsMain -> main?.let { reasoningEfforts[ModelRole.Main] }
        RoleChoice.Off, null -> null
    }

    /**
     * Only a Model choice can be gone. keepOnly keeps a pinned level only for a role whose current
     * Model survives, so SameAsMain roles lose theirs.
     */
    private fun RoleChoice.isGone(valid: Set<String>) = this is RoleChoice.Model && configId !in valid

    /** A choice whose config vanished resets to its own default. */
    fun keepOnly(valid: Set<String>): RoleChoices = RoleChoices(
        main = main?.takeIf { it in valid },
        vision = if (vision.isGone(valid)) RoleChoice.Off else vision,
        light = if (light.isGone(valid)) RoleChoice.SameAsMain else light,
        reasoningEfforts = reasoningEfforts.filterKeys { role ->
            when (val choice = get(role)) {
                is RoleChoice.Model -> choice.configId in valid
                else -> false
            }
        },
    )
}
