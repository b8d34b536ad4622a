/*
 * Shows the phone's launchable apps with the category and block state kept in the app's access
 * store, and lets the user classify, recategorize or block them. The screen loads the app list on
 * the IO dispatcher and watches the store's state. It keeps its UI state in remembered holders
 * that it hands down to the content composable and shares with three dialogs. refresh reloads the
 * list and, when asked, sends unclassified apps to a model-backed classifier in batches, saving
 * each batch. save runs a store change and turns any throwable into a Failure shown on the page.
 */
package com.pelberio.mika.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.launchableApps
import com.pelberio.mika.core.access.AppCategory
import com.pelberio.mika.core.access.AppClassification
import com.pelberio.mika.core.access.AppClassifier
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The when is an expression over the enum, so it must cover every AppCategory entry, and a new
 * category needs a string branch here.
 */
@Composable
internal fun title(category: AppCategory): String = stringResource(
    when (category) {
    AppCategory.Finance -> R.string.appaccess_category_finance
    AppCategory.Social -> R.string.appaccess_category_social
    AppCategory.Game -> R.string.appaccess_category_game
    AppCategory.Shopping -> R.string.appaccess_category_shopping
    AppCategory.Productivity -> R.string.appaccess_category_productivity
    AppCategory.Media -> R.string.appaccess_category_media
    AppCategory.Other -> R.string.appaccess_category_other
    AppCategory.Unknown -> R.string.appaccess_category_unknown
})

/**
 * The language the classifier should write reasons in, from the user's phone locale.
 *
 * The Hant script, or Chinese with a TW, HK or MO region, means Traditional Chinese; other Chinese means
 * Simplified. Anything else is told the English name of the language.
 */
private fun classifierLanguage(locale: Locale): String {
    val script = locale.script
    val region = locale.country
    // The region test applies only to Chinese, so en-HK or en-TW gets English.
    return if (script == "Hant" || (locale.language == "zh" && region in setOf("TW", "HK", "MO"))) {
        "Traditional Chinese"
    } else if (locale.language == "zh") {
        "Simplified Chinese"
    } else {
        // Any non-Chinese locale gets its language name in English: de-DE gives "German", and
        // fr-CA gives "French".
        locale.getDisplayLanguage(Locale.ENGLISH)
    }
}

@Composable
fun AppAccessScreen(onBack: () -> Unit, classifyApps: Boolean = true) {
    // The cast throws ClassCastException if the application object is not a MikaApp.
    val app = LocalContext.current.applicationContext as MikaApp
    val access = app.appAccess
    // The State object is kept as well as the delegated value, because the content composable
    // takes the holder itself.
    val appState = access.state.collectAsState()
    val state by appState
    val scope = rememberCoroutineScope()
    // Only the first locale in the configuration's list is used, and it is read again when the
    // configuration changes.
    val language = classifierLanguage(LocalConfiguration.current.locales[0])

    // The holders are remembered and passed as MutableState objects, so the content and the
    // dialogs read and write the same values; the by-delegates are only local accessors.
    val appsState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var apps by appsState
    val queryState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val failureState = remember { mutableStateOf<Failure?>(null) }
    var failure by failureState
    val confirmingState = remember { mutableStateOf(false) }
    var confirmingClassify by confirmingState
    val recommendingState = remember { mutableStateOf(false) }
    var recommending by recommendingState
    val editingState = remember { mutableStateOf<String?>(null) }
    var editing by editingState

    // Hold the store's UI protection while this page is shown.
    DisposableEffect(access) {
        // The guard is closed when the page leaves composition, and it is taken again if a
        // different access instance arrives.
        val guard = access.protectUi()
        onDispose { guard.close() }
    }

    // Finance-classified apps that are not blocked yet.
    val recommended = apps.filter { state.classifications[it.first]?.category == AppCategory.Finance && it.first !in state.blocked }

    // Runs once when the screen enters composition and only loads the list; classification happens
    // only through refresh.
    LaunchedEffect(Unit) {
        try {
            apps = withContext(Dispatchers.IO) {
                launchableApps(app.packageManager, app.packageName)
            }
        } catch (cause: CancellationException) {
            // kotlinx's CancellationException is this JVM class, so rethrowing lets leaving the
            // screen cancel the load instead of showing an error.
            throw cause
        } catch (cause: Exception) {
            // The exception message may be null, which is why Failure.detail is nullable.
            failure = Failure(R.string.appaccess_error_load, cause.message)
        }
    }

    PageScaffold(title = stringResource(R.string.appaccess_title), onBack = onBack) {
        AppAccessScreenContent(
            failureState, queryState, busyState, appsState, appState, confirmingState, recommendingState, editingState,
            access, language, scope, app, classifyApps, recommended,
        )
    }

    // Confirming closes the dialog and starts refresh in the composition's scope, so the work is
    // cancelled if the screen goes away.
    if (confirmingClassify) {
        MikaDialog(
            onDismissRequest = { confirmingClassify = false },
            title = { Text(stringResource(R.string.appaccess_classify_title)) },
            text = { Text(stringResource(R.string.appaccess_classify_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmingClassify = false
                    scope.launch { refresh(classifyApps, access, app, language, { busy = it }, { failure = it }, { apps = it }, reclassify = true) }
                }) { Text(stringResource(R.string.appaccess_confirm)) }
            },
            dismissButton = { TextButton(onClick = { confirmingClassify = false }) { Text(stringResource(R.string.dialog_cancel)) } },
        )
    }
    // The confirm button is disabled when nothing is recommended; otherwise it blocks all listed
    // packages in one store call and closes the dialog.
    if (recommending) {
        MikaDialog(
            onDismissRequest = { recommending = false },
            title = { Text(stringResource(R.string.appaccess_recommend_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.appaccess_recommend_body))
                    // A dash stands in for the list when no unblocked Finance apps exist.
                    if (recommended.isEmpty()) Text("—")
                    else Column {
                        for (entry in recommended) Text("· ${entry.second}")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = recommended.isNotEmpty(),
                    onClick = {
                        save({ failure = it }) { access.blockPackages(recommended.map { it.first }.toSet()) }
                        recommending = false
                    },
                ) { Text(stringResource(R.string.appaccess_recommend_confirm)) }
            },
            dismissButton = { TextButton(onClick = { recommending = false }) { Text(stringResource(R.string.dialog_cancel)) } },
        )
    }

    // Change this app's category only.
    editing?.let { packageName ->
        MikaDialog(
            onDismissRequest = { editing = null },
            title = { Text(stringResource(R.string.appaccess_recategorize)) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // There is one button per enum entry, Unknown included, and a choice is saved
                    // at once; the dialog closes whether or not the save failed.
                    for (category in AppCategory.entries) {
                        TextButton(onClick = {
                            save({ failure = it }) {
                                // Only this package's entry is passed, with an empty reason
                                // string.
                                access.classify(mapOf(packageName to AppClassification(category, "", true)))
                            }
                            editing = null
                        }) { Text(title(category)) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.dialog_cancel)) } },
        )
    }
}

/**
 * Reloads the app list and, when both reclassify and classifyApps are true, classifies apps that
 * have no classification yet; every early return still goes through finally, so busy is cleared.
 */
internal suspend fun refresh(
    classifyApps: Boolean,
    access: com.pelberio.mika.settings.AppAccessStore,
    app: MikaApp,
    language: String,
    setBusy: (Boolean) -> Unit,
    setFailure: (Failure?) -> Unit,
    setApps: (List<Pair<String, String>>) -> Unit,
    reclassify: Boolean,
) {
    setBusy(true)
    // An earlier failure is cleared, so the page shows only problems from this run.
    setFailure(null)
    try {
        val catalog = withContext(Dispatchers.IO) {
            launchableApps(app.packageManager, app.packageName)
        }
        // The list is published before classification, so it still updates if the model step
        // fails.
        setApps(catalog)
        // Fill in categories for apps that are not classified yet, in batches of 30.
        if (reclassify && classifyApps) {
            val current = access.current()
            // When the store reports it is not available, nothing is classified.
            if (!current.available) return
            // Apps already classified are skipped, so reclassifying only fills gaps: 75
            // unclassified apps become batches of 30, 30 and 15.
            val unclassified = catalog.filter { current.classifications[it.first] == null }
            if (unclassified.isEmpty()) return
            // Prefer the light model, fall back to the main one.
            val provider = app.providers.modelFor(ModelRole.Light) ?: app.providers.modelFor(ModelRole.Main)
            if (provider == null) {
                // Without any model a failure is shown and the list stays unclassified.
                setFailure(Failure(R.string.appaccess_error_no_model))
                return
            }
            // The Main model is also passed as a second argument, and it may be null.
            val classifier = com.pelberio.mika.core.access.AppClassifier(provider, app.providers.modelFor(ModelRole.Main), language)
            for (chunk in unclassified.chunked(30)) {
                // If the classifier throws, the remaining batches are dropped, but batches saved
                // earlier stay in the store.
                val classified = withContext(Dispatchers.IO) { classifier.classify(chunk) }
                // Store each batch as soon as it is classified; apps the model skipped become Unknown.
                save({ setFailure(it) }) { access.classify(chunk.associate { it.first to (classified[it.first] ?: AppClassification(AppCategory.Unknown)) }) }
            }
        }
    } catch (cause: CancellationException) {
        // The finally block still runs on cancellation, so busy does not stay true.
        throw cause
    } catch (cause: Exception) {
        // Load and classifier errors end up here; store errors from each batch are caught by save
        // and the loop goes on.
        setFailure(Failure(R.string.appaccess_error_refresh, cause.message))
    } finally {
        setBusy(false)
    }
}

/**
 * Runs a change, putting any failure where the user will see it instead of letting it crash.
 */
internal fun save(setFailure: (Failure) -> Unit, change: () -> Unit) {
    // The change runs synchronously on the caller's thread.
    try {
        change()
    } catch (cause: Throwable) {
        // Throwable is caught, so Errors are shown on the page as well instead of ending the
        // process.
        setFailure(Failure(R.string.appaccess_error_save, cause.message))
    }
}

/** A failure shown on the page: [message] and, when known, what caused it. */
internal class Failure(@StringRes val message: Int, val detail: String? = null)
