package com.pelberio.mika.cap.phone.setup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.shell.PairingDiscovery

/**
 * The notification channel the pairing steps speak through, and the notification that takes the
 * pairing code while pairing waits for one (accessibility, when it runs, reads it off the screen).
 */
object PairingNotifier {
    const val CHANNEL_ID = "pairing"
    private const val ID = 7302
    private const val KEY_CODE = "pairing_code"

    fun ensureChannel(context: Context): NotificationChannel {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.getNotificationChannel(CHANNEL_ID)?.let { return it }
        val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.pairing_channel), NotificationManager.IMPORTANCE_HIGH)
        manager.createNotificationChannel(channel)
        return channel
    }

    /** Posts (or posts again, after a reply) the notification with a field for the code. */
    fun show(context: Context) {
        ensureChannel(context)
        val input = RemoteInput.Builder(KEY_CODE).setLabel(context.getString(R.string.phone_setup_manual_label)).build()
        // A RemoteInput reply mutates the intent, so it must be mutable.
        val reply = PendingIntent.getBroadcast(
            context, 0, Intent(context, Reply::class.java), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.phone_step_pairing_code_title))
            .setContentText(context.getString(R.string.phone_step_pairing_code_body))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(null, context.getString(R.string.phone_step_pairing_code_brief), reply).addRemoteInput(input).build())
            .build()
        context.getSystemService(NotificationManager::class.java).notify(ID, notification)
    }

    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(ID)
    }

    /** A code typed into the notification goes to the pairing, on the port discovery found. */
    class Reply : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val code = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_CODE)?.toString()?.trim()
            if (code.isNullOrEmpty()) return
            val phone = PhoneServices.of(context)
            phone.pairing.submit(code, (phone.shellControl.pairingDiscovery.value as? PairingDiscovery.Found)?.port)
        }
    }
}

/** The pairing notification's channels, for diagnostics. */
object PairingChannel {
    val IDS = listOf(PairingNotifier.CHANNEL_ID)
}
