/*
 * Wraps one RelayControls call in a composable function object, so it can be passed as content and
 * invoked again on recomposition with the same captured arguments. Every field is a constructor
 * value, so changing any of them needs a new instance.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.settings.RelayConfig

// RelayControls 重组时的重新调用入口。
internal class RelayControlsRecompose(
    private val config: RelayConfig,
    private val relayState: RelayState,
    private val mcp: Boolean,
    private val busy: Boolean,
    private val onPair: (gateway: String, code: String) -> Unit,
    private val onEnabled: (Boolean) -> Unit,
    private val onCopyAddress: () -> Unit,
    private val onCopyConfig: () -> Unit,
    private val onCopyToken: () -> Unit,
    private val expanded: Boolean,
    private val onRefresh: () -> Unit,
    private val onDeviceAccess: (Boolean) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are passed by position, so their order must match the RelayControls parameter
        // list exactly.
        RelayControls(config, relayState, mcp, busy, onPair, onEnabled, onCopyAddress, onCopyConfig, onCopyToken, expanded, onRefresh, onDeviceAccess)
    }
}
