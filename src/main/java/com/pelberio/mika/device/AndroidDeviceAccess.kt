package com.pelberio.mika.device

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.DeviceState
import com.pelberio.mika.settings.DeviceAccessSettings

/** This phone's [DeviceAccess]: screen and lock state from the system services. */
class AndroidDeviceAccess(context: Context) {
    private val app = context.applicationContext

    val settings = DeviceAccessSettings(app)

    val access: DeviceAccess = object : DeviceAccess {
        override suspend fun state() = DeviceState(
            screenOn = app.getSystemService(PowerManager::class.java).isInteractive,
            locked = app.getSystemService(KeyguardManager::class.java).isKeyguardLocked,
        )
    }
}
