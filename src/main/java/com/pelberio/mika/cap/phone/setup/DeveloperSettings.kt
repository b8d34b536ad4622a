package com.pelberio.mika.cap.phone.setup

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/** The system Settings pages the phone setup sends the user to, best first. */
object DeveloperSettings {
    private const val FRAGMENT_KEY = ":settings:fragment_args_key"

    fun aboutPhone(): List<Intent> = listOf(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS), Intent(Settings.ACTION_SETTINGS))

    fun developerOptionsPage(): List<Intent> =
        listOf(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), Intent(Settings.ACTION_SETTINGS))

    fun usbDebuggingPage(): List<Intent> = listOf(
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).putExtra(FRAGMENT_KEY, "enable_adb"),
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
    )

    fun wirelessDebuggingPage(): List<Intent> = listOf(
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).putExtra(FRAGMENT_KEY, "toggle_adb_wireless"),
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
    )

    fun wifiPage(): List<Intent> = listOf(Intent(Settings.ACTION_WIFI_SETTINGS), Intent(Settings.ACTION_WIRELESS_SETTINGS))

    fun developerOptionsPageMissing(pm: PackageManager): Boolean =
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).resolveActivity(pm) == null

    /** The phone keeps no wireless-debugging switch (before Android 11, or taken out by its maker). */
    fun wirelessDebuggingMissing(cr: ContentResolver): Boolean =
        Settings.Global.getString(cr, "adb_wifi_enabled") == null
}
