package com.pelberio.mika.cap.phone.a11y

import android.content.Intent
import android.content.pm.PackageManager

/** Apps with a launcher entry, other than [ownPackage]: (package, label), sorted by label. */
fun launchableApps(pm: PackageManager, ownPackage: String): List<Pair<String, String>> =
    pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
        .filter { it.first != ownPackage }
        .distinctBy { it.first }
        .sortedBy { it.second.lowercase() }
