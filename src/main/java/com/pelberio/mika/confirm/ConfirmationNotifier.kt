package com.pelberio.mika.confirm

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr

/** The heads-up notice asking to approve or decline a spending confirmation from the shade. */
object ConfirmationNotifier {
    /** The int extra carrying [requestKey]; the service reads it under this name. */
    private const val EXTRA_REQUEST = "confirmation_request"

    /** Ties a decision to one request: the same request always gives the same key. */
    fun requestKey(state: TaskState.WaitingConfirmation): Int = with(state.request) {
        listOf(action.name, target, content, amount, app).hashCode()
    }

    /** The app's name as the launcher shows it, or [packageName] when it is not installed. */
    fun appLabel(context: Context, packageName: String): String = runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    }.getOrElse { if (it is PackageManager.NameNotFoundException) packageName else throw it }

    /**
     * Approve and decline go to [service] as [approveAction]/[declineAction] with the request key
     * and [extra]; [requestCode] and the one after it are their pending-intent codes. A [quiet]
     * notice makes no sound or heads-up.
     */
    fun build(
        context: Context,
        channel: String,
        state: TaskState.WaitingConfirmation,
        service: Class<out Service>,
        approveAction: String,
        declineAction: String,
        contentIntent: PendingIntent,
        requestCode: Int,
        extra: Pair<String, String>,
        quiet: Boolean,
    ): Notification {
        val body = ConfirmationCopy.detail(state.request, appLabel(context, state.request.app))
        fun action(title: String, action: String, code: Int): Notification.Action {
            val intent = Intent(context, service).setAction(action)
                .putExtra(EXTRA_REQUEST, requestKey(state))
                .putExtra(extra.first, extra.second)
            val pi = PendingIntent.getService(
                context, code, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            return Notification.Action.Builder(null, title, pi).build()
        }
        return Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(ConfirmationCopy.title(state.request))
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            // A lone group member that is not the summary never alerts under GROUP_ALERT_SUMMARY.
            .apply { if (quiet) setGroup("quiet-confirmation").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY) }
            .addAction(action(tr(R.string.confirm_approve), approveAction, requestCode))
            .addAction(action(tr(R.string.confirm_decline), declineAction, requestCode + 1))
            .build()
    }
}
