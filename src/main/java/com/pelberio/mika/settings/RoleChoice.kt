package com.pelberio.mika.settings

/** What a role resolves to. [SameAsMain] has no config id of its own, so it always tracks Main
 *  rather than snapshotting the config it pointed at. */
sealed interface RoleChoice {
    /** This role resolves to exactly its own config. */
    data class Model(val configId: String) : RoleChoice

    /** No config handles this role. */
    data object Off : RoleChoice

    /** Resolves to whatever Main currently is. */
    data object SameAsMain : RoleChoice
}
