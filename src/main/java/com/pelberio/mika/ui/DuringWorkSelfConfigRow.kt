/*
 * Shows the self-config setting as a single list row with a switch. Tapping the row and flipping
 * the switch both report the new Boolean through onSelfConfig.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun DuringWorkSelfConfigRow(
    selfConfig: Boolean,
    onSelfConfig: (Boolean) -> Unit,
) {
    // The row click sends the negation of selfConfig, so selfConfig is a remember key. Without it
    // the cached lambda would keep sending the first negated value on every tap. The switch passes
    // its own new checked state straight through.
    ListRow(
        icon = MikaIcons.spark,
        title = stringResource(R.string.settings_self_config),
        subtitle = stringResource(R.string.settings_self_config_sub),
        first = true,
        onClick = remember(onSelfConfig, selfConfig) { { onSelfConfig(!selfConfig) } },
        trailing = {
            MikaSwitch(
                checked = selfConfig,
                onCheckedChange = onSelfConfig,
                modifier = Modifier.testTag("work-self-config"),
            )
        },
    )
}
