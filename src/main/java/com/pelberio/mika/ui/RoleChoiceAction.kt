package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.RoleChoice

/** Writes a new role choice and returns the store's result. */
private class RoleChoiceAction(
    private val model: ModelSetupViewModel,
    private val role: ModelRole,
    private val choice: RoleChoice,
) {
    /**
     * The result of choose is passed back to the caller unchanged.
     */
    fun run() = model.store.choose(role, choice)
}
