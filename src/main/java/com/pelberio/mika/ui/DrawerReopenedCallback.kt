package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Callback that tells the nav stack the drawer was reopened. */
@Composable
internal fun DrawerReopenedCallback(nav: NavStack): () -> Unit =
    remember(nav) { nav::drawerReopened }
