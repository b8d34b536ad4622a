package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel

/** The phone page's content: a status group and, on Android 12 and up,
 *  the phone channel group. [onProblem] handles a problem's action. */
@Composable
internal fun ColumnScope.PhoneOpsScreenContent(
    status: SystemStatus,
    check: Prerequisites.Check,
    onProblem: (Problem) -> Unit,
    androidRelease: String,
    onRepair: () -> Unit,
    confirmUnpair: MutableState<Boolean>,
) {
    val sdk = status.sdkInt
    GroupLabel(stringResource(R.string.settings_status))
    GroupCard {
        // The status group is drawn before the API check, so it appears on every Android level.
        PhoneOpsStatusContent(status, check, onProblem, androidRelease)
    }

    // the channel panel only shows from API 31 on
    if (sdk < 31) return
    GroupLabel(stringResource(R.string.phone_channel))
    GroupCard {
        PhoneOpsChannelContent(onRepair, status, confirmUnpair)
    }
    // The footer sits under the channel group, so below API 31 it is skipped too; its text follows
    // helperRestart.
    FooterNote(PhoneSetupCopy.usageNote(status.helperRestart))
}
