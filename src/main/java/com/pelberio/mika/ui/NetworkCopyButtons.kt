/*
 * Shows two small buttons that pass a string to the caller's onCopy: one copies the command, the
 * other copies the token held in ui. Each click lambda is remembered against the values it reads,
 * so it is rebuilt when those values change.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.mcp.McpServerState
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

/**
 * 网络模式下的两个复制动作：复制 [command] 与复制 [ui] 当前 token 原文。
 */
@Composable
fun NetworkCopyButtons(
    command: String?,
    ui: ComputerAccessUi,
    onCopy: (String) -> Unit,
) {
    // Copying the command requires the server to be Listening and both command and token to be
    // present, while the token button checks only that the token exists.
    val listening = ui.server is McpServerState.Listening
    MikaButton(
        text = stringResource(R.string.mcp_copy_command),
        onClick = remember(command, onCopy) {
            { if (command != null) onCopy(command) }
        },
        modifier = Modifier.testTag("computer-copy-cli-network"),
        size = ButtonSize.Small,
        enabled = command != null && ui.token != null && listening,
    )
    MikaButton(
        text = stringResource(R.string.mcp_copy_token),
        kind = ButtonKind.Tonal,
        onClick = remember(ui, onCopy) {
            { ui.token?.let(onCopy) }
        },
        size = ButtonSize.Small,
        enabled = ui.token != null,
    )
}
