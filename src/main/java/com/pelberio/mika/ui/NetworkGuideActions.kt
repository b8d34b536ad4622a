/*
 * Renders a button that builds a client config and hands it to onCopy, and a text button that
 * toggles a caller-owned Boolean to show or hide a preview. The config comes from McpRuntime,
 * which combines the address and ui.port into a URL and then adds ui.token. The caller decides
 * canCopy.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.mcp.McpRuntime
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

/**
 * 客户端配置复制动作与配置预览 toggle。
 */
@Composable
fun NetworkGuideActions(
    canCopy: Boolean,
    onCopy: (String) -> Unit,
    address: String?,
    ui: ComputerAccessUi,
    previewState: MutableState<Boolean>,
) {
    MikaButton(
        text = stringResource(R.string.mcp_copy_config),
        onClick = remember(canCopy, onCopy, address, ui) {
            {
                // Callers must set canCopy only when both address and ui.token are non-null,
                // because otherwise the !! on the next lines throws.
                if (canCopy) {
                    val url = McpRuntime.url(address!!, ui.port)
                    val token = ui.token!!
                    onCopy(McpRuntime.clientConfig(url, token))
                }
            }
        },
        modifier = Modifier.testTag("computer-copy-config"),
        size = ButtonSize.Small,
        enabled = canCopy,
    )
    // The label names the action the next click performs, so it reads "hide" while the preview is
    // shown.
    val previewText = if (previewState.value) R.string.mcp_hide_preview else R.string.mcp_show_preview
    MikaButton(
        text = stringResource(previewText),
        onClick = remember { { previewState.value = !previewState.value } },
        kind = ButtonKind.Text,
        size = ButtonSize.Small,
    )
}
