/*
 * Gives the chat content an open-drawer callback that opens the drawer from a coroutine, honoring
 * reduced motion.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ChatWithDrawerContent(
    content: @Composable (openDrawer: () -> Unit) -> Unit,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    drawer: DrawerState,
) {
    content {
        scope.launch {
            // With reduced motion the drawer jumps straight to Open, and otherwise open() animates
            // it.
            if (reduceMotion) drawer.snapTo(DrawerValue.Open) else drawer.open()
        }
    }
}
