package com.pelberio.mika.cap.phone.setup

import android.app.Application
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.TestKeyStore
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.shell.adb.ConscryptSslSockets
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.stubs.adbd.AdbdStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** With accessibility off, the pairing code goes through the pairing notification, to the adbd stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConscryptSslSockets::class])
class PairingNotificationTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun until(limitMs: Long = 15_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + limitMs
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** adbd's pairing service, announced over mDNS while discovery looks for it. */
    private fun announce(port: Int) {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "adb-stand-in"; serviceType = "_adb-tls-pairing._tcp" }
        until { nsd.getDiscoveryListeners(found.serviceType).orEmpty().isNotEmpty() }
        nsd.getDiscoveryListeners(found.serviceType)!!.single().onServiceFound(found)
        until { nsd.getResolveListeners(found).orEmpty().isNotEmpty() }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply { serviceName = found.serviceName; this.port = port })
    }

    /** Types [code] into the pairing notification's reply field and sends it. */
    private fun reply(code: String) {
        val action = notifications.allNotifications.single { it.channelId == PairingNotifier.CHANNEL_ID }.actions.single()
        val typed = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs, typed, Bundle().apply { putCharSequence(action.remoteInputs.single().resultKey, code) })
        action.actionIntent.send(app, 0, typed)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aCodeTypedIntoTheNotificationAfterTheFirstSearchPairsOnThePortFoundThenAndAWrongOneIsRefused() = AdbdStandIn("482913").use { adbd ->
        TestKeyStore.install()
        val phone = PhoneServices.of(app)
        phone.pairing.begin() // as the setup page does on the pairing-code step
        // The user opens the pairing dialog only after the search the step began with has given up: a code replied then looks for the port.
        until { phone.shellControl.pairingDiscovery.value == PairingDiscovery.Searching }
        until { phone.shellControl.pairingDiscovery.value == PairingDiscovery.Idle }
        reply("111111")
        announce(adbd.pairingPort)
        until { phone.shellControl.status.value == BuiltinShellStatus.Failed(BuiltinShellFailure.PairingWindowClosed, BuiltinShellFix.RePair) }
        assertTrue(adbd.paired.isEmpty())

        reply("482913")
        until { phone.shellControl.paired }
        assertEquals(1, adbd.paired.size)
        // The notification goes once the pairing has also started the helper, which here (no app_process) waits out the helper's handoff.
        until(60_000) { notifications.allNotifications.none { it.channelId == PairingNotifier.CHANNEL_ID } }
    }
}
