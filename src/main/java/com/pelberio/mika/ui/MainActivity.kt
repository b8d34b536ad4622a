package com.pelberio.mika.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.setup.DeveloperSettings
import com.pelberio.mika.cap.phone.setup.PairingNotifier
import com.pelberio.mika.cap.sandbox.RuntimePreparer
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.license.LicenseStore
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.animationsOff
import com.pelberio.mika.ui.theme.appearanceDark
import com.pelberio.mika.ui.theme.systemBarsFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var monitor: SystemStatusMonitor
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Conversation id requested by a notification tap; MikaRoot consumes it and clears it.
    private var requestedConversation by mutableStateOf<String?>(null)

    // Apply the user's language override before any resources resolve, so
    // every screen inherits it.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    // Draw edge-to-edge behind the system bars.
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        requestedConversation = intent.getStringExtra(EXTRA_OPEN_CONVERSATION)
        // Cold start via a suoyi:// license link
        handleLicenseIntent(intent)
        // Must be set here, before onStart, because the lifecycle methods and the permission
        // callback read this lateinit field.
        monitor = SystemStatusMonitor(this, phone.shellControl)
        // The sandbox is prepared in the background from the first start on; a Broken one waits for a reset.
        RuntimePreparer.ensure(this, false)
        val store = ProviderStore.get(this)
        setContent {
            val dark = appearanceDark()
            // Keep the system bar icons readable for the current palette.
            LaunchedEffect(dark) { systemBarsFor(this@MainActivity, dark) }
            MikaTheme(dark = dark, reduceMotion = animationsOff(this@MainActivity)) {
                KeyboardDismissArea(Modifier.fillMaxSize()) {
                    MikaRoot(
                        store = store, monitor = monitor, onFix = ::perform,
                        requestedConversation = requestedConversation,
                        onConversationOpened = { requestedConversation = null },
                    )
                }
            }
        }
    }

    // Re-read the conversation and license data from the new intent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent return this one instead of the launch intent.
        setIntent(intent)
        // A new intent without the extra sets this to null, dropping any request MikaRoot has not
        // consumed yet.
        requestedConversation = intent.getStringExtra(EXTRA_OPEN_CONVERSATION)
        // Warm start via a suoyi:// license link
        handleLicenseIntent(intent)
    }

    // Redeems the code from a suoyi:// link, or checks a pending order when there is
    // no code, and toasts the redeem result.
    private fun handleLicenseIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "suoyi") return   // other schemes are ignored
        val store = LicenseStore.get(this)
        // A blank code is treated as no code, so the link only checks the pending order.
        val code = data.getQueryParameter("code")?.takeIf { it.isNotBlank() }
        activityScope.launch {
            if (code == null) { store.checkPendingOrder(); return@launch }
            // Every outcome other than the two activation cases shows the failure toast.
            when (store.redeem(code)) {
                is LicenseStore.RedeemOutcome.Activated ->
                    Toast.makeText(
                        this@MainActivity,
                        tr(R.string.license_toast_activated),
                        Toast.LENGTH_SHORT,
                    ).show()
                LicenseStore.RedeemOutcome.AlreadyActivated ->
                    Toast.makeText(
                        this@MainActivity,
                        tr(R.string.license_toast_already),
                        Toast.LENGTH_SHORT,
                    ).show()
                else ->
                    Toast.makeText(
                        this@MainActivity,
                        tr(R.string.license_toast_failed),
                        Toast.LENGTH_SHORT,
                    ).show()
            }
        }
    }

    /**
     * The monitor runs only between onStart and onStop, matching the stop call below.
     */
    override fun onStart() { super.onStart(); monitor.start(); (application as MikaApp).updates.autoCheckInBackground(); (application as MikaApp).mcp.ensureRunning() }
    override fun onResume() {
        super.onResume()
        // Refreshes on every resume so a change made in a settings screen opened by perform shows
        // up on return.
        monitor.refresh()
        // Check for a pending license order on every resume.
        activityScope.launch { LicenseStore.get(this@MainActivity).checkPendingOrder() }
    }
    /**
     * Stops the monitor before super.onStop, mirroring start after super.onStart.
     */
    override fun onStop() { monitor.stop(); super.onStop() }
    /**
     * Cancels any redeem or pending-order check still running, so its toast is never shown.
     */
    override fun onDestroy() { activityScope.cancel(); super.onDestroy() }

    /**
     * A getter, so PhoneServices.of runs on every access.
     */
    private val phone get() = PhoneServices.of(this)

    // Carries out a fix by opening the matching system screen or repairing the phone helper.
    private fun perform(fix: Fix) {
        when (fix) {
            Fix.OpenAccessibility -> open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            Fix.OpenAppInfo ->
                open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            Fix.AllowNotifications ->
                // Ask at runtime on Android 13+ while not granted; otherwise open the app's notification settings.
                if (Build.VERSION.SDK_INT >= 33 &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    openNotificationSettings()
                }
            // Per-channel notification settings.
            Fix.OpenAttentionChannel -> openChannelSettings("task_attention")
            Fix.OpenResultChannel -> openChannelSettings("task_result_v2")
            Fix.OpenProgressChannel -> openChannelSettings("task_progress")
            Fix.OpenPairingChannel ->
                openChannelSettings(PairingNotifier.ensureChannel(this).id)
            // Nothing to do here for these.
            Fix.AddModel, Fix.OpenPhoneSetup, Fix.RepairPhoneHelper -> Unit
            // Reconnect the shared shell, then retry the built-in shell, on the pairing scope.
            Fix.RetryPhoneHelper -> phone.pairing.scope.launch {
                phone.sharedShell.reconnect()
                phone.shellControl.retry()
            }
            Fix.UnpairPhoneHelper -> phone.pairing.scope.launch { phone.recovery.unpair() }
            Fix.RestartBuiltin -> phone.pairing.scope.launch { phone.shellControl.retry() }
            Fix.OpenBgSettings -> open(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            // Opens the Shizuku app, where the user starts its service.
            Fix.ConnectShizuku -> packageManager.getLaunchIntentForPackage(SHIZUKU_PACKAGE)?.let(::open)
            Fix.OpenAboutPhone -> openFirst(DeveloperSettings.aboutPhone())
            Fix.OpenDeveloperOptions -> openFirst(DeveloperSettings.developerOptionsPage())
            Fix.OpenUsbDebugging -> openFirst(DeveloperSettings.usbDebuggingPage())
            Fix.OpenWirelessDebugging -> openFirst(DeveloperSettings.wirelessDebuggingPage())
            Fix.OpenWifi -> openFirst(DeveloperSettings.wifiPage())
        }
    }

    // App-level notification settings, also the fallback when a channel page can't open.
    private fun appNotificationSettings(): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)

    private fun openNotificationSettings() = open(appNotificationSettings())

    private fun openChannelSettings(channelId: String) {
        val channel = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        // Some ROMs have no channel page; fall back to the app notification settings.
        firstThatStarts(listOf(channel, appNotificationSettings())) { intent ->
            intent.resolveActivity(packageManager) != null &&
                try {
                    startActivity(intent)
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
        }
    }

    /**
     * The first intent that resolves wins. If none resolve, the last one is still tried and open()
     * logs the failure. The list must not be empty, because last() throws on an empty list.
     */
    private fun openFirst(intents: List<Intent>) =
        open(intents.firstOrNull { it.resolveActivity(packageManager) != null } ?: intents.last())

    /**
     * Registered as a property initializer so the launcher exists before the activity reaches
     * STARTED, as registerForActivityResult requires. The callback only reads monitor after
     * onCreate has set it.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Denied with no rationale to show means the dialog won't come back: open settings instead.
            if (!it && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) openNotificationSettings()
            monitor.refresh()
        }

    private fun open(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // A missing activity is only logged.
            Log.w(TAG, "no activity for ${intent.action}", e)
        }
    }

    companion object {
        private const val TAG = "MikaMain"
        // Intent extra holding the id of the conversation to open.
        const val EXTRA_OPEN_CONVERSATION = "open_conversation"
        private const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"
    }
}
