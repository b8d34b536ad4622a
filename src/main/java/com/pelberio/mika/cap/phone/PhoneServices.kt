package com.pelberio.mika.cap.phone

import android.content.Context
import android.provider.Settings
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.core.shell.A11yObservation
import com.pelberio.mika.about.DiagnosticsSnapshot
import com.pelberio.mika.core.shell.AccessibilityList
import com.pelberio.mika.core.shell.AccessibilityLoss
import com.pelberio.mika.core.shell.RestoreOutcome
import com.pelberio.mika.core.shell.PermissionCommands
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.stateIn
import com.pelberio.mika.cap.phone.setup.PairingCoordinator
import com.pelberio.mika.cap.phone.shell.BuiltinShellManager
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.cap.phone.shell.SharedShell
import com.pelberio.mika.cap.phone.shell.adb.AndroidAdb
import com.pelberio.mika.core.shell.AccessibilityRepair
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RecoveryConsentStore
import com.pelberio.mika.core.shell.RecoveryPermissions
import com.pelberio.mika.core.shell.ShellCommandRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The phone-control pieces of this process, wired once: helper, pairing, recovery. */
class PhoneServices private constructor(context: Context) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val hub = HelperHub(app)
    val recoverySettings = RecoverySettings(app)
    val shellManager = BuiltinShellManager(app, hub, scope) {
        recoverySettings.consent.value.isApplied(RecoveryCapability.AutoWirelessDebugging)
    }
    val shellControl: BuiltinShellControl get() = shellManager.engine
    val pairing = PairingCoordinator(app, shellManager.engine, scope)
    val sharedShell = SharedShell(hub, shellManager.engine, scope)
    val recovery = Recovery()
    val setupPrompt = SetupPrompt()

    /** The running helper as a command runner, or null while none runs. */
    private fun runner(): ShellCommandRunner? = hub.shell.value?.let { shell ->
        ShellCommandRunner { command -> withContext(Dispatchers.IO) { shell.exec(command, 0).getString("output").orEmpty() } }
    }

    inner class Recovery {
        val permissions = RecoveryPermissions(::runner, recoverySettings, app.packageName)
        val accessibilityRepair = AccessibilityRepair(
            restart = { gap -> permissions.restartAccessibility(gap) },
            consent = { recoverySettings.consent.value },
        )

        init {
            scope.launch { permissions.applyWhenRunning(shellManager.engine.status) }
            // Turned on in Settings yet not connected: stuck, and restarted through the helper.
            val observed = ScreenAccessibility.instance.map {
                val enabled = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
                A11yObservation(it != null, it == null && AccessibilityList.contains(enabled, PermissionCommands.accessibilityService(app.packageName)))
            }.stateIn(scope, SharingStarted.Eagerly, A11yObservation(connected = false, stuck = false))
            scope.launch { accessibilityRepair.watch(observed, shellManager.engine.status) }
            scope.launch { checkAccessibilityOnStart() }
        }

        /** Notes when the accessibility service the user let Mika keep on is found off, or not running, as the app starts. */
        private suspend fun checkAccessibilityOnStart() {
            if (!recoverySettings.consent.value.isApplied(RecoveryCapability.Accessibility)) return
            val enabled = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            val loss = when {
                !AccessibilityList.contains(enabled, PermissionCommands.accessibilityService(app.packageName)) -> AccessibilityLoss.Disabled
                withTimeoutOrNull(START_CONNECT_MS) { ScreenAccessibility.instance.filterNotNull().first() } == null -> AccessibilityLoss.NotRunning
                else -> return
            }
            recoverySettings.noteA11yLoss(loss, System.currentTimeMillis())
        }

        /** Starts the helper again after a reboot restored wireless debugging. */
        fun restartHelper() {
            scope.launch { shellManager.engine.retry() }
        }

        /** Takes back what the helper granted, stops using it and forgets the pairing and key. */
        suspend fun unpair() {
            permissions.revokeAll()
            hub.forget()
            shellManager.engine.unpair()
            AndroidAdb.forget(app)
        }
    }

    /** Whether the user should be sent to the phone setup again, and whether they saw its guide. */
    inner class SetupPrompt {
        private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        private val _needed = MutableStateFlow(false)

        /** The helper lost its pairing: only a new pairing brings it back. */
        val needed: StateFlow<Boolean> = _needed.asStateFlow()

        init {
            scope.launch {
                shellManager.engine.status.collect {
                    if (it is BuiltinShellStatus.Failed && it.fix == BuiltinShellFix.RePair) _needed.value = true
                }
            }
        }

        fun guideSeen(): Boolean = prefs.getBoolean(KEY_GUIDE_SEEN, false)

        fun markGuideSeen() = prefs.edit().putBoolean(KEY_GUIDE_SEEN, true).apply()

        fun clear() {
            _needed.value = false
        }
    }

    /** The recovery choices, kept in preferences. */
    class RecoverySettings(context: Context) : RecoveryConsentStore {
        private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        private val _consent = MutableStateFlow(
            RecoveryConsent(read(KEY_APPLIED), read(KEY_DECLINED)),
        )
        override val consent: StateFlow<RecoveryConsent> = _consent.asStateFlow()

        private fun read(key: String): Set<RecoveryCapability> =
            prefs.getStringSet(key, emptySet()).orEmpty().mapNotNull { name -> RecoveryCapability.entries.find { it.name == name } }.toSet()

        override fun save(consent: RecoveryConsent) {
            prefs.edit()
                .putStringSet(KEY_APPLIED, consent.applied.map { it.name }.toSet())
                .putStringSet(KEY_DECLINED, consent.declined.map { it.name }.toSet())
                .apply()
            _consent.value = consent
        }

        private val _lastRestore = MutableStateFlow(prefs.getString(KEY_RESTORE, null)?.let { n -> RestoreOutcome.entries.find { it.name == n } })

        /** How the setup came back after the last reboot; null before the first one with [RecoveryCapability.RestoreAfterReboot]. */
        val lastRestore: StateFlow<RestoreOutcome?> = _lastRestore.asStateFlow()

        fun noteRestore(outcome: RestoreOutcome) {
            prefs.edit().putString(KEY_RESTORE, outcome.name).apply()
            _lastRestore.value = outcome
        }

        private val _lastA11yLoss = MutableStateFlow(
            prefs.getString(KEY_A11Y_LOSS, null)?.let { n -> AccessibilityLoss.entries.find { it.name == n } }
                ?.let { DiagnosticsSnapshot.A11yLoss(it, prefs.getLong(KEY_A11Y_LOSS_AT, 0)) },
        )

        /** The last start that found the accessibility service, meant to stay on, lost. */
        val lastA11yLoss: StateFlow<DiagnosticsSnapshot.A11yLoss?> = _lastA11yLoss.asStateFlow()

        fun noteA11yLoss(loss: AccessibilityLoss, atMs: Long) {
            prefs.edit().putString(KEY_A11Y_LOSS, loss.name).putLong(KEY_A11Y_LOSS_AT, atMs).apply()
            _lastA11yLoss.value = DiagnosticsSnapshot.A11yLoss(loss, atMs)
        }
    }

    companion object {
        private const val PREFS = "phone_services"
        private const val KEY_GUIDE_SEEN = "guide_seen"
        private const val KEY_APPLIED = "recovery_applied"
        private const val KEY_DECLINED = "recovery_declined"
        private const val KEY_RESTORE = "last_restore"
        private const val KEY_A11Y_LOSS = "a11y_loss"
        private const val KEY_A11Y_LOSS_AT = "a11y_loss_at"
        private const val START_CONNECT_MS = 10_000L

        @Volatile private var instance: PhoneServices? = null

        fun of(context: Context): PhoneServices =
            instance ?: synchronized(this) { instance ?: PhoneServices(context).also { instance = it } }
    }
}
