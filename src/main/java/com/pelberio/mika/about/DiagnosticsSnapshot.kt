package com.pelberio.mika.about

import com.pelberio.mika.core.adb.ConnectCandidates
import com.pelberio.mika.core.shell.HelperRestoreReport

import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.SetupInputs
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.ChatGptSignIns

/** What the diagnostics report ([Diagnostics.render]) says about the app, the phone and recent runs. */
data class DiagnosticsSnapshot(
    val generatedAtMs: Long,
    val app: App,
    val device: Device,
    val setup: SetupInputs,
    val phone: Phone,
    val recovery: Recovery,
    val models: Models,
    val speech: Speech?,
    val runs: List<Run>,
    val update: Update,
) {
    data class App(val versionName: String, val build: String, val installer: String?, val language: String)

    data class Device(
        val manufacturer: String,
        val model: String,
        val androidRelease: String,
        val sdk: Int,
        val abis: List<String>,
        val sandbox: String,
    )

    data class Phone(
        val accessibility: AccessibilityState,
        val wirelessDebuggingSetting: Boolean?,
        val connect: ConnectCandidates?,
        val pairingChannels: Map<String, Int>,
        val attentionChannelImportance: Int?,
        val wifiConnected: Boolean?,
        val lastError: String?,
        val adbKey: String?,
        val appCopies: String?,
        val appsAfterTask: String?,
    )

    data class Recovery(
        val consent: RecoveryConsent,
        val writeSecureSettings: Boolean,
        val ignoringBatteryOptimizations: Boolean?,
        val lastRestore: String?,
        val helperRestores: HelperRestoreReport?,
        val lastA11yLoss: A11yLoss?,
    )

    data class A11yLoss(val loss: Enum<*>, val atMs: Long)

    data class Models(
        val providers: List<Provider>,
        val main: RoleModel?,
        val vision: RoleModel?,
        val light: RoleModel?,
        val chatGptSignedIn: Boolean,
        val chatGptLastFailure: ChatGptSignIns.Failure?,
        val accountLastFailure: ChatGptSignIns.Failure?,
    )

    data class Provider(val kind: String, val baseUrl: String, val listedModels: Int?)

    data class RoleModel(val model: String, val baseUrl: String)

    data class Speech(
        val choice: String,
        val systemAvailable: Boolean,
        val onDevice: Boolean,
        val silent: Boolean,
        val remembered: String?,
        val services: List<String>,
    )

    data class Run(
        val startedAtMs: Long,
        val outcome: String,
        val failKind: String?,
        val judged: String?,
        val steps: Int,
        val model: String?,
    )

    data class Update(val status: String, val latest: String?, val available: String?)
}
