/*
 * Calls refresh with fixed arguments and passes setters that write busy, failure and the app list
 * into the held states. The final argument is always false.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.MikaApp
import com.pelberio.mika.settings.AppAccessStore

private class RefreshApps(private val classifyApps: Boolean, private val store: AppAccessStore, private val app: MikaApp, private val language: String, private val busy: MutableState<Boolean>, private val failure: MutableState<Failure?>, private val apps: MutableState<List<Pair<String, String>>>) {
    suspend operator fun invoke() {
        refresh(classifyApps, store, app, language, { busy.value = it }, { failure.value = it }, { apps.value = it }, false)
    }
}
