/*
 * Shows the license state and lets the user buy a plan or redeem a code, all backed by the shared
 * LicenseStore. The status card and the buy section are driven by the store's status flow, so any
 * change there (a purchase, a redemption or a background poll) redraws the page. The buy buttons
 * ask the store for a payment link and open it outside the app. On entry, a one-time effect polls
 * any pending order. The busy, feedback and waitingPay state is shared by every action, so only
 * one request runs at a time and the newest result replaces the message.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.license.LicenseStatus
import com.pelberio.mika.license.LicenseStore
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 授权码激活页。
 *
 * 状态规则：
 * - 试用中：显示到期日 + 剩余天数，可输入码升级为永久
 * - 已过期：显示到期日
 * - 永久：确认状态即可
 */
@Composable
fun LicenseScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps one store reference across recompositions instead of calling LicenseStore.get
    // on every redraw.
    val store = remember { LicenseStore.get(ctx) }
    // collectAsState turns the store's status flow into Compose state, so every view that depends
    // on status recomposes when the store publishes a change.
    val status by store.status.collectAsState()
    val scope = rememberCoroutineScope()

    var code by remember { mutableStateOf("") }
    // One flag for all three buttons: while any buy or redeem request is in flight, every button
    // is disabled.
    var busy by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }
    // Set by the pay flow and by the poll below; while true, a waiting hint shows under the buy
    // section.
    var waitingPay by remember { mutableStateOf(false) }

    // 有待付订单且尚未激活时，自动轮询领取授权。
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the screen enters composition, so the poll only
        // starts if an order was already pending on arrival and no license is active yet.
        if (store.pendingOrder() == null || store.isActive()) return@LaunchedEffect
        waitingPay = true
        var got = false
        // Each pass checks before it sleeps, so the first check happens at once; 60 checks with a
        // 3000 ms sleep after each comes to 180 s.
        for (attempt in 0 until 60) { // 最多约 3 分钟
            if (store.checkPendingOrder()) { got = true; break }
            delay(3000)
        }
        waitingPay = false
        // If statusNow is not Active, plan falls back to "" and outcomeText treats it as a trial,
        // since only the exact string "permanent" picks the permanent message.
        if (got) {
            feedback = outcomeText(
                LicenseStore.RedeemOutcome.Activated(
                    (store.statusNow() as? LicenseStatus.Active)?.plan ?: "",
                    (store.statusNow() as? LicenseStatus.Active)?.exp,
                )
            )
        }
    }

    SubPage(title = stringResource(R.string.license_title), onBack = onBack) {
        val c = MikaTheme.colors

        // 状态卡
        GroupCard {
            // Turns each status variant into a (title, subtitle) pair shown by the two Text views
            // below.
            val (statusText, statusSub) = when (val s = status) {
                LicenseStatus.Inactive -> Pair(
                    stringResource(R.string.license_status_inactive),
                    stringResource(R.string.license_status_inactive_sub),
                )
                is LicenseStatus.Active -> {
                    // Any Active plan other than the exact string "permanent" is shown as a trial
                    // with days left and end date; a null exp is passed to dateOf as 0L.
                    if (s.plan == "permanent") Pair(
                        stringResource(R.string.license_status_permanent),
                        stringResource(R.string.license_status_permanent_sub),
                    ) else Pair(
                        stringResource(R.string.license_status_trial),
                        stringResource(
                            R.string.license_status_trial_sub,
                            LicenseCopy.daysLeft(s.exp),
                            LicenseCopy.dateOf(s.exp ?: 0L),
                        ),
                    )
                }
                is LicenseStatus.Expired -> Pair(
                    stringResource(R.string.license_status_expired),
                    stringResource(R.string.license_status_expired_sub, LicenseCopy.dateOf(s.exp)),
                )
            }
            Text(
                statusText,
                color = c.ink,
                style = MikaType.body,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp),
            )
            Text(
                statusSub,
                color = c.ink2,
                style = MikaType.caption,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 14.dp),
            )
        }

        // 在线购买。永久用户不需要再买，整节不渲染。
        if (!(status is LicenseStatus.Active && (status as LicenseStatus.Active).plan == "permanent")) {
            // The section is hidden only for an Active permanent plan; the condition uses an
            // explicit cast because status is a delegated property, which Kotlin cannot
            // smart-cast.
            GroupLabel(stringResource(R.string.license_buy_title))
            GroupCard {
                MikaButton(
                    text = stringResource(R.string.license_buy_trial),
                    onClick = {
                        busy = true
                        scope.launch {
                            // buy suspends until the store gives back either a payment URL to open
                            // or a failure message for the feedback line.
                            when (val r = store.buy("trial")) {
                                is LicenseStore.BuyOutcome.Opened -> {
                                    waitingPay = true; feedback = null
                                    // runCatching catches a failed launch, for example when no app
                                    // can handle the URL, and shows its message in a toast (empty
                                    // if the exception has none); NEW_TASK lets startActivity work
                                    // from a context that is not an Activity.
                                    runCatching {
                                        ctx.startActivity(
                                            Intent(Intent.ACTION_VIEW, Uri.parse(r.payUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                    }.onFailure { toast(ctx, it.message ?: "") }
                                }
                                is LicenseStore.BuyOutcome.Failed -> feedback = r.message
                            }
                            // Cleared after either outcome so the buttons become usable again.
                            busy = false
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp),
                )
                // Same flow as the trial button, but it asks for the "permanent" plan.
                MikaButton(
                    text = stringResource(R.string.license_buy_permanent),
                    onClick = {
                        busy = true
                        scope.launch {
                            when (val r = store.buy("permanent")) {
                                is LicenseStore.BuyOutcome.Opened -> {
                                    waitingPay = true; feedback = null
                                    runCatching {
                                        ctx.startActivity(
                                            Intent(Intent.ACTION_VIEW, Uri.parse(r.payUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                    }.onFailure { toast(ctx, it.message ?: "") }
                                }
                                is LicenseStore.BuyOutcome.Failed -> feedback = r.message
                            }
                            busy = false
                        }
                    },
                    kind = ButtonKind.Secondary,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 14.dp),
                )
            }
            FooterNote(stringResource(R.string.license_buy_note))
            // Shown after a pay link opens or while the entry poll runs.
            if (waitingPay) Text(stringResource(R.string.license_buy_waiting), color = c.accent, style = MikaType.caption, modifier = Modifier.padding(top = 8.dp))
        }

        // 输入码（永久用户也可以）
        GroupLabel(stringResource(R.string.license_code_title))
        GroupCard {
            // Holds the raw code text; it is passed to redeem exactly as typed.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text(stringResource(R.string.license_code_title)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp),
            )
            // The label changes while any request is in flight; the button also stays disabled
            // until the field has non-blank text.
            MikaButton(
                text = if (busy) stringResource(R.string.license_working) else stringResource(R.string.license_code_button),
                onClick = {
                    busy = true
                    scope.launch {
                        val r = store.redeem(code)
                        feedback = outcomeText(r)
                        // The field is cleared only on success, so after an error the user can
                        // correct the code they typed.
                        if (r is LicenseStore.RedeemOutcome.Activated) code = ""
                        busy = false
                    }
                },
                enabled = !busy && code.isNotBlank(),
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 14.dp),
            )
        }
        FooterNote(stringResource(R.string.license_code_note))

        // Shows the latest message from a redemption, a buy failure or the entry poll; a
        // successful buy clears it.
        feedback?.let {
            Text(it, color = c.accent, style = MikaType.caption, modifier = Modifier.padding(top = 10.dp))
        }
    }
}

/**
 * Uses tr rather than stringResource because it is called from coroutines and the poll effect,
 * outside composable scope. A Failed outcome's message is shown unchanged.
 */
private fun outcomeText(r: LicenseStore.RedeemOutcome): String = when (r) {
    is LicenseStore.RedeemOutcome.Activated ->
        if (r.plan == "permanent") tr(R.string.license_outcome_permanent)
        else tr(R.string.license_outcome_trial)
    LicenseStore.RedeemOutcome.ExpiredCode -> tr(R.string.license_outcome_expired)
    LicenseStore.RedeemOutcome.AlreadyActivated -> tr(R.string.license_outcome_already)
    is LicenseStore.RedeemOutcome.Failed -> r.message
}

/**
 * Short toast for errors that happen while opening the payment link.
 */
private fun toast(ctx: Context, s: String) {
    Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()
}
