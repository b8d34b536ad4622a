/*
 * Turns a license status into the subtitle string for a license row and formats expiry timestamps.
 * Expiry values are epoch seconds.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.license.LicenseStatus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Labels for the license rows. */
object LicenseCopy {
    fun rowSub(status: LicenseStatus): String = when (status) {
        is LicenseStatus.Active ->
            if (status.plan == "permanent") tr(R.string.license_row_sub_permanent)
            else tr(R.string.license_row_sub_trial, daysLeft(status.exp))
        is LicenseStatus.Expired -> tr(R.string.license_row_sub_expired)
        is LicenseStatus.Inactive -> tr(R.string.license_row_sub_inactive)
    }

    /** Whole days left, rounded up; 0 when unknown or already past. */
    fun daysLeft(exp: Long?): Int {
        if (exp == null) return 0
        val sec = exp - System.currentTimeMillis() / 1000
        // Partial days round up: 90000 seconds left gives (90000+86399)/86400 = 2, and exactly
        // 86400 gives 1.
        return if (sec <= 0) 0 else ((sec + 86399) / 86400).toInt()
    }

    /**
     * The seconds are scaled to milliseconds, and the date uses the device's default locale and
     * time zone.
     */
    fun dateOf(exp: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .format(Date(exp * 1000))
}
