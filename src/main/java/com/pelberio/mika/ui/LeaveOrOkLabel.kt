package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** Label of the page dialog's confirm button: leave, otherwise plain OK. */
@Composable
fun RowScope.LeaveOrOkLabel(leave: Boolean) {
    // When leave is false the button shows the shared OK string.
    Text(if (leave) tr(R.string.browser_leave) else tr(R.string.ok_yes))
}
