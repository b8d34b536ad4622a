package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.MikaApp
import com.pelberio.mika.settings.AppAccessStore

/**
 * This entry point always passes reclassify = true, so the installed package list is reloaded
 * as well.
 */
internal suspend fun refreshAppAccess(
        classifyApps: Boolean,
        store: AppAccessStore,
        app: MikaApp,
        language: String,
        busy: MutableState<Boolean>,
        failure: MutableState<Failure?>,
        apps: MutableState<List<Pair<String, String>>>,
) =
        refresh(
                classifyApps,
                store,
                app,
                language,
                { busy.value = it },
                { failure.value = it },
                { apps.value = it },
                reclassify = true,
        )
