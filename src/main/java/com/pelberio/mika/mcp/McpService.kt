package com.pelberio.mika.mcp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.pelberio.mika.R

/**
 * Holds computer access in the foreground. Each start reconciles [McpRuntime] with the settings;
 * adb may start it with [USB_ON] / [USB_OFF] to switch USB access first.
 */
class McpService : Service() {
    private val runtime: McpRuntime get() = (application as McpRuntime.Owner).mcp

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        foreground()
        when (intent?.action) {
            USB_ON -> runtime.usb.enable()
            USB_OFF -> runtime.usb.disable()
        }
        runCatching { runtime.writeUsbScript() }.onFailure { Log.w(TAG, "cannot write the USB script", it) }
        if (!runtime.sync()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        runtime.stopServer()
        super.onDestroy()
    }

    private fun foreground() {
        val title = getString(R.string.mcp_title)
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(ID, n)
        }
    }

    companion object {
        const val USB_ON = "com.pelberio.mika.mcp.USB_ON"
        const val USB_OFF = "com.pelberio.mika.mcp.USB_OFF"
        private const val CHANNEL = "mcp"
        private const val ID = 7301
        private const val TAG = "MikaMcp"
    }
}
