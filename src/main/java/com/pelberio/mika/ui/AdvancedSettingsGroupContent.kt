/*
 * Fills an advanced settings group card with up to four rows, in a fixed order: proxy, sandbox,
 * computer access and MCP servers. Each row appears only when its backing constructor value is
 * non-null, so a null value hides that row. A local flag, read through takeFirst, ensures that
 * only the first row actually drawn gets first = true. Each row's click calls its matching
 * callback, and its trailing slot shows a value text followed by a chevron.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons

/** Advanced settings group; only the first visible row is marked as first. */
internal class AdvancedSettingsGroupContent(
    private val proxy: String?,
    private val sandboxRow: SandboxStatus?,
    private val onOpenSandbox: () -> Unit,
    private val computerAccess: Boolean?,
    private val mcpServersCount: Int?,
    private val proxyNote: String?,
    private val onOpenProxy: () -> Unit,
    private val onOpenComputerAccess: () -> Unit,
    private val onOpenMcpServers: () -> Unit
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(groupCard: ColumnScope) {
        // This is a plain local variable, not remembered state. It starts at true on every invoke,
        // so which row is first depends only on the current nullability of the inputs.
        var first = true
        // Returns the current flag and then clears it. For example, with proxy null and sandboxRow
        // set, the sandbox row gets true, and the computer access and MCP rows get false.
        fun takeFirst(): Boolean = first.also { first = false }

        // The value text comes from NetProxyCopy.value(proxy), while the subtitle proxyNote may
        // itself be null even when the row is shown.
        if (proxy != null) {
            ListRow(
                icon = MikaIcons.link,
                title = NetProxyCopy.TITLE,
                subtitle = proxyNote,
                first = takeFirst(),
                onClick = onOpenProxy,
                trailing = {
                    RowValue(NetProxyCopy.value(proxy))
                    RowChevron()
                },
            )
        }
        // Inside this branch sandboxRow is smart-cast to non-null, so sandboxValue always receives
        // a real SandboxStatus.
        if (sandboxRow != null) {
            ListRow(
                icon = MikaIcons.terminal,
                title = stringResource(R.string.settings_sandbox),
                first = takeFirst(),
                onClick = onOpenSandbox,
                trailing = {
                    RowValue(sandboxValue(sandboxRow))
                    RowChevron()
                },
            )
        }
        // Local Computer Access row.
        if (computerAccess != null) {
            // The value text is the on or off string chosen from the Boolean, and the title reuses
            // the mcp_title string.
            ListRow(
                icon = MikaIcons.desktop,
                title = stringResource(R.string.mcp_title),
                first = takeFirst(),
                onClick = onOpenComputerAccess,
                trailing = {
                    RowValue(
                        stringResource(
                            if (computerAccess) R.string.state_on else R.string.state_off
                        )
                    )
                    RowChevron()
                },
            )
        }
        // MCP server management entry; shows the server count as the value.
        if (mcpServersCount != null) {
            // The count is passed as the format argument of mcp_servers_count. A count of 0 still
            // shows the row, because only null hides it.
            ListRow(
                icon = MikaIcons.link,
                title = stringResource(R.string.mcp_servers_title),
                first = takeFirst(),
                onClick = onOpenMcpServers,
                trailing = {
                    RowValue(
                        stringResource(R.string.mcp_servers_count, mcpServersCount)
                    )
                    RowChevron()
                },
            )
        }
    }
}
