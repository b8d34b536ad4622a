package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelContextSettings
import com.pelberio.mika.settings.ProviderConfig

/** What the model setup page can do, in the order [ModelSetupScreen] hands them over. */
class ModelSetupActions(
    val selectPreset: (String) -> Unit,
    val setKind: (ProviderConfig.Kind) -> Unit,
    val setBaseUrl: (String) -> Unit,
    val setApiKey: (String) -> Unit,
    val setModel: (String) -> Unit,
    val setManual: (Boolean) -> Unit,
    val setName: (String) -> Unit,
    val testAndSave: () -> Unit,
    val saveUntested: () -> Unit,
    val openForm: () -> Unit,
    val closeForm: () -> Unit,
    val openProvider: (String) -> Unit,
    val pickRole: (ModelRole) -> Unit,
    val skip: (() -> Unit)?,
    val close: (() -> Unit)?,
    val next: () -> Unit,
    val openSignIn: (SignInKind) -> Unit,
    val setReasoningEffort: (ModelRole, String?) -> Unit,
    val setModelContext: (String, ModelContextSettings) -> Boolean,
    val openSpeech: (() -> Unit)? = null,
    val openUsage: (() -> Unit)? = null,
)
