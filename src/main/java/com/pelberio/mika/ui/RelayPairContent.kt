/*
 * Draws the pair button for an unpaired relay, reading the code and gateway text from shared
 * mutable state. The button is enabled only when both values look valid. On click it hands trimmed
 * values to onPair and clears the code.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.remote.RelayGateway
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

internal class RelayPairContent(
    private val busy: Boolean,
    private val groupCard: ColumnScope,
    private val onPair: (gateway: String, code: String) -> Unit,
    private val code: MutableState<String>,
    private val gateway: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // While busy, the label switches to the busy string and the button is disabled whatever
        // the input.
        MikaButton(
            text = stringResource(if (busy) R.string.relay_busy else R.string.relay_pair),
            onClick = {
                onPair(gateway.value.trim(), code.value.trim())
                // 提交后清空配对码。
                code.value = ""
            },
            modifier = Modifier.testTag("relay-pair"),
            enabled = !busy && run {
                // Validation uses the trimmed length, matching what onPair receives; for example,
                // "  abcd1234  " counts as 8 and passes.
                val n = code.value.trim().length
                // The range is inclusive: 7 characters fail, 8 and 64 pass, 65 fails.
                val codeOk = n in 8..64
                // 顺带校验网关格式
                codeOk && runCatching { RelayGateway.parse(gateway.value) }.isSuccess
            },
            size = ButtonSize.Small,
        )
    }
}
