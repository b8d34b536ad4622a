package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole

/**
 * What the provider detail page and its all-models list can do. Every callback defaults to a
 * no-op, so callers pass only what they need.
 */
class ProviderDetailActions(
    val use: (ModelRole, String) -> Unit = { _, _ -> },
    val setVision: (String, Boolean) -> Unit = { _, _ -> },
    val changeKey: (String) -> Unit = {},
    val remove: () -> Unit = {},
    val manageUsage: () -> Unit = {},
    val signIn: () -> Unit = {},
    val signOut: () -> Unit = {},
    val useAsMain: () -> Unit = {},
    val refresh: () -> Unit = {},
    val retest: () -> Unit = {},
    val showAll: () -> Unit = {},
)
