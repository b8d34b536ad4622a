package com.pelberio.mika.cap.phone.a11y

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.WindowManager
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AppAccessStore
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Asks the user, in a dialog over the screen, whether screens of [pkg] ([label]) may be shared with
 * Mika; an allow is kept in App Access. True when [pkg] may now be shared.
 */
suspend fun requestScreenShare(service: ScreenAccessibility, store: AppAccessStore, pkg: String, label: String): Boolean {
    val allowed = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val dialog = AlertDialog.Builder(ContextThemeWrapper(service, android.R.style.Theme_DeviceDefault_Dialog_Alert))
                .setTitle(tr(R.string.appaccess_share_ask_title, label))
                .setMessage(tr(R.string.appaccess_share_ask_body))
                .setPositiveButton(tr(R.string.appaccess_share_allow)) { _, _ -> if (cont.isActive) cont.resume(true) }
                .setNegativeButton(tr(R.string.dialog_cancel)) { _, _ -> if (cont.isActive) cont.resume(false) }
                .setOnDismissListener { if (cont.isActive) cont.resume(false) }
                .create()
            dialog.window?.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
            cont.invokeOnCancellation { Handler(Looper.getMainLooper()).post { dialog.dismiss() } }
            dialog.show()
        }
    }
    if (allowed) store.setShareAllowed(pkg, true)
    return store.current().canShare(pkg)
}
