/*
 * Draws the top bar's new-conversation button, enabled whenever vm.canSwitch() is true, plus a row
 * extension that places it.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.theme.MikaIcons

internal class TopBarNewButton(
    private val vm: ChatViewModel,
) {
    /**
     * The click lambda is remembered per vm, so BarIconButton keeps one instance, while canSwitch
     * is re-read on each recomposition.
     */
    @Composable
    operator fun invoke(scope: RowScope) = BarIconButton(
        MikaIcons.new,
        stringResource(R.string.chat_new),
        remember(vm) { { vm.newConversation() } },
        enabled = vm.canSwitch(),
    )
}

/** The chat top bar's own actions: a new conversation. */
@Composable
internal fun RowScope.ChatTopBarExtras(vm: ChatViewModel) = TopBarNewButton(vm)(this)
