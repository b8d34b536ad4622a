/*
 * Builds one DiagnosticsSnapshot per call to collect, from Build constants, Android system
 * services and the current values of the app's state holders, so the result shows the state at the
 * moment of the call. collect is the only entry point and fills each section through a private
 * helper. Most helpers wrap their reads in runCatching and turn a failure into null, or into an
 * empty list for runs. models, language and sandbox are not wrapped, so a failure in them ends
 * collect. The object keeps no state between calls.
 */
package com.pelberio.mika.about

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.a11y.AppCopyReader
import com.pelberio.mika.cap.phone.a11y.launchableApps
import com.pelberio.mika.cap.phone.setup.PairingChannel
import com.pelberio.mika.cap.phone.shell.adb.AndroidAdb
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.shell.SetupInputs
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.task.AppsAfterTaskEnd
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SystemSpeech

/**
 * Gathers a [DiagnosticsSnapshot] from the app's service objects.
 *
 * Most fields are guarded: a single read failing (a missing permission, a dead
 * connection) nulls that field rather than aborting the whole export.
 */
@Suppress("TooGenericExceptionCaught")
object DiagnosticsCollector {

    /**
     * The number of run-metric entries that runs passes to recent; each entry becomes one
     * DiagnosticsSnapshot.Run.
     */
    private const val RECENT_RUNS = 3

    /**
     * When [setup] is not given, the inputs are derived from [status] and the
     * live pairing state.
     */
    fun collect(
        context: Context,
        status: SystemStatus,
        setup: SetupInputs? = null,
    ): DiagnosticsSnapshot {
        // This cast is outside any runCatching, so a context whose application is not MikaApp
        // throws here and no snapshot is built.
        val app = context.applicationContext as MikaApp
        val phone = PhoneServices.of(app)
        // Derived inputs use setupInputs defaults: accessibilitySkipped false, no confirmed steps,
        // no revisit, stalledMs 0 and usbAsked false. A caller that tracks those values must pass
        // setup instead.
        val inputs = setup ?: status.setupInputs(
            discovery = phone.shellControl.pairingDiscovery.value,
            repair = phone.pairing.repairing.value,
        )
        // generatedAtMs is wall-clock time, so it can be compared with run startedAtMs values,
        // which sit in the same snapshot.
        return DiagnosticsSnapshot(
            generatedAtMs = System.currentTimeMillis(),
            app = DiagnosticsSnapshot.App(
                "1.0.0",
                "6add34b",
                installer(app),
                language(app),
            ),
            device = DiagnosticsSnapshot.Device(
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                androidRelease = Build.VERSION.RELEASE,
                sdk = Build.VERSION.SDK_INT,
                abis = Build.SUPPORTED_ABIS.toList(),
                sandbox = sandbox(SandboxState.get(app).status.value),
            ),
            setup = inputs,
            phone = DiagnosticsSnapshot.Phone(
                accessibility = status.accessibility,
                wirelessDebuggingSetting = runCatching {
                    // Yields true for "1", false for any other stored value, and null when the key
                    // is absent or the read throws. This keeps "unknown" separate from "off".
                    Settings.Global.getString(app.contentResolver, "adb_wifi_enabled")
                        ?.let { it == "1" }
                }.getOrNull(),
                connect = phone.shellManager.lastConnectCandidates,
                pairingChannels = PairingChannel.IDS
                    .mapNotNull { id -> channel(app, id)?.let { id to it } }
                    .toMap(),
                attentionChannelImportance = channel(app, "task_attention"),
                wifiConnected = wifi(app),
                lastError = phone.shellManager.engine.lastError,
                appCopies = appCopies(app, phone),
                adbKey = adbKey(app),
                appsAfterTask = AppsAfterTaskEnd.lastLine,
            ),
            recovery = DiagnosticsSnapshot.Recovery(
                consent = phone.recoverySettings.consent.value,
                writeSecureSettings =
                    app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
                        PackageManager.PERMISSION_GRANTED,
                ignoringBatteryOptimizations = runCatching {
                    // Null when the PowerManager service is missing or the call throws, as
                    // distinct from a real false.
                    app.getSystemService(PowerManager::class.java)
                        ?.isIgnoringBatteryOptimizations(app.packageName)
                }.getOrNull(),
                lastRestore = phone.recoverySettings.lastRestore.value?.name,
                helperRestores = phone.hub.restores.value,
                lastA11yLoss = phone.recoverySettings.lastA11yLoss.value,
            ),
            models = models(app),
            runs = runs(app),
            update = app.updates.state.value.let { state ->
                DiagnosticsSnapshot.Update(
                    status = state.status.name,
                    latest = state.latest?.version,
                    available = state.update?.version,
                )
            },
            speech = speech(app),
        )
    }

    /**
     * The non-local returns leave appCopies with null when there is no shell, no app-copy user
     * state or no summary. Only a summary that is present produces a line.
     */
    private fun appCopies(app: MikaApp, phone: PhoneServices): String? = runCatching {
        val root = phone.hub.shell.value ?: return null
        val state = root.appCopyUsers() ?: return null
        val summary = state.getString("summary") ?: return null
        // AppCopyReader.read gets both the shell and the launchable apps of this package manager,
        // minus this app's package name as passed.
        val apps = launchableApps(app.packageManager, app.packageName)
        // A null row list still yields a line, with "?" for the count, e.g. "<summary>; ? app
        // copies" instead of "<summary>; 4 app copies".
        val rows = AppCopyReader.read(root, apps)
        "$summary; ${rows?.size ?: "?"} app copies"
    }.getOrNull()

    /**
     * Any throw, such as an unknown package, gives a null installer rather than failing the
     * export.
     */
    private fun installer(context: Context): String? = runCatching {
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
    }.getOrNull()

    private fun language(context: Context): String {
        // Takes the first configured locale, e.g. "en-US", or "?" when the locale list is empty,
        // giving a result like "NAME (en-US)".
        val locale = context.resources.configuration.locales.takeUnless { it.isEmpty }
            ?.get(0)?.toLanguageTag() ?: "?"
        return "${AppLanguage.current(context).name} ($locale)"
    }

    /**
     * The when is an expression with no else, so it must cover every SandboxStatus. A new status
     * needs its own branch here.
     */
    private fun sandbox(status: SandboxStatus): String = when (status) {
        is SandboxStatus.Unsupported -> "Unsupported: ${status.reason}"
        is SandboxStatus.Installing -> "Installing ${status.percent}%"
        is SandboxStatus.Ready -> "Ready"
        is SandboxStatus.Broken -> "Broken: ${status.reason}"
        // NotInstalled is matched by equality, not with is, because it is a single object.
        SandboxStatus.NotInstalled -> "NotInstalled"
    }

    /**
     * Null when the NotificationManager is missing, no channel has this id, or the lookup throws.
     * For pairing channels, mapNotNull then drops the id from the map entirely.
     */
    private fun channel(context: Context, id: String): Int? = runCatching {
        val manager =
            context.getSystemService(NotificationManager::class.java) ?: return null
        @Suppress("DEPRECATION")
        manager.getNotificationChannel(id)?.importance
    }.getOrNull()

    private fun adbKey(context: Context): String? = runCatching {
        val identities = AndroidAdb.identities(context)
        // When problem is null, orEmpty adds nothing, so the result is just the state name;
        // otherwise it reads like "STATE (problem)".
        identities.state.name + identities.problem?.let { " ($it)" }.orEmpty()
    }.getOrNull()

    /** Whether any current network uses Wi-Fi transport. */
    @Suppress("DEPRECATION")
    private fun wifi(context: Context): Boolean? = runCatching {
        // Null means no ConnectivityManager or a failed read. False means the query worked but no
        // network reports Wi-Fi transport.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        cm.allNetworks.any { net ->
            cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ==
                true
        }
    }.getOrNull()

    /**
     * Not wrapped in runCatching: an exception from the provider registry propagates out of
     * collect.
     */
    private fun models(app: MikaApp): DiagnosticsSnapshot.Models {
        val providers = app.providers
        // Signed-in requires both that this provider exists and that a key is stored under its id.
        // A provider with no key counts as not signed in.
        val chatgpt = providers.chatGptProvider()
        return DiagnosticsSnapshot.Models(
            providers = providers.providers.value.map { p ->
                DiagnosticsSnapshot.Provider(
                    kind = p.kind.name,
                    baseUrl = p.baseUrl,
                    listedModels = p.models?.size,
                )
            },
            main = providers.configFor(ModelRole.Main)?.let {
                // A role with no config gives null for that role, not an empty RoleModel.
                DiagnosticsSnapshot.RoleModel(it.model, it.baseUrl)
            },
            vision = providers.configFor(ModelRole.Vision)?.let {
                DiagnosticsSnapshot.RoleModel(it.model, it.baseUrl)
            },
            light = providers.configFor(ModelRole.Light)?.let {
                DiagnosticsSnapshot.RoleModel(it.model, it.baseUrl)
            },
            chatGptSignedIn = chatgpt != null && providers.hasKey(chatgpt.id),
            chatGptLastFailure = app.chatGptSignIn.lastFailure,
            accountLastFailure = app.chatGptSignIn.lastAccountFailure,
        )
    }

    /** Speech choice and system recogniser state; null if any read fails. */
    private fun speech(app: MikaApp): DiagnosticsSnapshot.Speech? = runCatching {
        val settings = app.speech
        // The silent flag is passed to the capability query and is also reported below as silent,
        // so both come from the same setting.
        val system = SystemSpeech.capability(app, settings.systemSilent.value)
        DiagnosticsSnapshot.Speech(
            choice = when (val choice = settings.choice.value) {
                // Each fixed choice maps to a short lowercase label; the data-carrying choices are
                // handled in the branches that follow.
                SpeechChoice.Auto -> "auto"
                SpeechChoice.System -> "system"
                SpeechChoice.Off -> "off"
                is SpeechChoice.Doubao ->
                    "doubao-asr-2.0 / ${choice.resourceId}"
                is SpeechChoice.Provider ->
                    choice.model +
                        (app.providers.providers.value
                            .firstOrNull { it.id == choice.providerId }
                            ?.let { provider -> " @ ${Diagnostics.host(provider.baseUrl)}" }
                            ?: " (provider removed)")
            },
            systemAvailable = system.available,
            onDevice = system.onDevice,
            silent = settings.systemSilent.value,
            remembered = settings.systemService,
            services = SystemSpeech.services(app).map { service ->
                buildString {
                    // Each service becomes one line, e.g. "pkg/.Svc (not exported) needs PERM"
                    // when it is not open and declares a permission.
                    append(service.component)
                    if (!service.open) append(" (not exported)")
                    if (service.permission != null) append(" needs ${service.permission}")
                }
            },
        )
    }.getOrNull()

    /**
     * The most recent run outcomes, labelled with the model from the run list.
     * Returns nothing if the store is unreadable.
     */
    private fun runs(app: MikaApp): List<DiagnosticsSnapshot.Run> = runCatching {
        // A fresh RunStore is built for each collect call, so it holds no state between exports.
        val store = RunStore(app)
        // Only the first six listed runs supply model labels. A recent run whose id is not among
        // them gets model null.
        val labels = store.list().take(6).associate { it.id to it.model }
        // reversed flips the order that recent returns. A missing outcome is reported as "?", and
        // any failure in the block yields an empty list.
        store.metrics.recent(RECENT_RUNS).reversed().map { r ->
            DiagnosticsSnapshot.Run(
                startedAtMs = r.startedAtMs,
                outcome = r.outcome ?: "?",
                failKind = r.failKind,
                judged = r.judged,
                steps = r.steps,
                model = labels[r.runId],
            )
        }
    }.getOrElse { emptyList() }
}
