package com.pelberio.mika.cap.phone.a11y

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/** System apps that pick or show things for the user. */
object SystemPickers {
    /** The package of the system Settings app, or null when none answers. */
    fun settingsPackage(pm: PackageManager): String? =
        pm.resolveActivity(Intent(Settings.ACTION_SETTINGS), PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
}
