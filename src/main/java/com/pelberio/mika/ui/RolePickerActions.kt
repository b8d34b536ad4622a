/*
 * Bundles role-picker callbacks, each defaulting to a no-op so callers can supply only some.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.RoleChoice

class RolePickerActions(
    val pick: (String, String) -> Unit = { _, _ -> },
    val pickManual: (String, String) -> Unit = { _, _ -> },
    val choose: (RoleChoice) -> Unit = {},
    val addProvider: () -> Unit = {},
)
