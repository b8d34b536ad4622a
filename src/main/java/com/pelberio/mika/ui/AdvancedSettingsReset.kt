/*
 * Resets the installed rootfs and then prepares the runtime again, in that order.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.pelberio.mika.cap.sandbox.RootfsInstaller
import com.pelberio.mika.cap.sandbox.RuntimePreparer

private suspend fun resetRootfs(context: Context, reload: MutableIntState) {
    RootfsInstaller.create(context).reset()
    RuntimePreparer.ensure(context, true)
    // Bumped only after both steps return, so a failure leaves reload unchanged.
    reload.intValue += 1
}
