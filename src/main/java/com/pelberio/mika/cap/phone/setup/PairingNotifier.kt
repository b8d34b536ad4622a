package com.pelberio.mika.cap.phone.setup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.pelberio.mika.R

/** The notification channel the pairing steps speak through. */
object PairingNotifier {
    const val CHANNEL_ID = "pairing"

    fun ensureChannel(context: Context): NotificationChannel {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.getNotificationChannel(CHANNEL_ID)?.let { return it }
        val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.pairing_channel), NotificationManager.IMPORTANCE_HIGH)
        manager.createNotificationChannel(channel)
        return channel
    }
}

/** The pairing notification's channels, for diagnostics. */
object PairingChannel {
    val IDS = listOf(PairingNotifier.CHANNEL_ID)
}
