package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.pelberio.mika.ui.components.RowValue

/** The installed app's version, as a row's value; a self-check report names it. */
@Composable
fun AppRelease() {
    val context = LocalContext.current
    val version = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    }
    version?.let { RowValue(it) }
}
