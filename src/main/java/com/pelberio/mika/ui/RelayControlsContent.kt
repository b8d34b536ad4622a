/*
 * Renders the rows for a paired relay inside a card column: an enable switch with a status
 * subtitle, a device-access switch, the gateway text, copy buttons and an unpair button. Each
 * callback and the shared busy flag are handed on to small content objects, and busy disables
 * every control they draw. Unpairing only sets the confirm state, so the actual unpair depends on
 * whatever reads that state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.RelayConfig
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.theme.MikaIcons

// 已配对：开关 + 状态 + 网关 + 复制 + 取消配对。
internal class RelayControlsContent(
    private val status: Int,
    private val config: RelayConfig,
    private val mcp: Boolean,
    private val onEnabled: (Boolean) -> Unit,
    private val busy: Boolean,
    private val onDeviceAccess: (Boolean) -> Unit,
    private val onCopyAddress: () -> Unit,
    private val onCopyConfig: () -> Unit,
    private val onCopyToken: () -> Unit,
    private val confirm: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * status is a string resource id, resolved here as the subtitle; the unnamed true goes to the
     * fourth positional parameter of ListRow.
     */
    @Composable
    override fun invoke(groupCard: ColumnScope) {
        // 中继开关；busy 时禁用。
        ListRow(
            icon = MikaIcons.link,
            title = stringResource(R.string.relay_enable),
            subtitle = stringResource(status),
            true,
            trailing = RelayEnabledRowContent(config, onEnabled, busy),
        )
        // The device-access switch reads config.deviceAccess and is also disabled while busy; its
        // subtitle is a fixed resource.
        ListRow(
            icon = null,
            title = stringResource(R.string.relay_device_access),
            subtitle = stringResource(R.string.relay_device_access_sub),
            trailing = RelayDeviceAccessRowContent(config, onDeviceAccess, busy),
        )
        // The gateway row has no trailing control and shows config.gateway as it is stored.
        ListRow(icon = null, title = stringResource(R.string.relay_gateway), subtitle = config.gateway)
        // 复制按钮；非 MCP 模式另有复制 token。
        RowActions(content = RelayCopyActionsContent(mcp, onCopyAddress, busy, onCopyConfig))
        // When mcp is true, only the address and config buttons show; otherwise a second action
        // row adds the token copy button.
        if (!mcp) RowActions(content = RelayCopyTokenContent(onCopyToken, busy))
        // 二次确认：点击只置 confirm，不直接取消配对。
        RowActions(content = RelayUnpairContent(busy, confirm))
    }
}
