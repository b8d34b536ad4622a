package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

// Mostra o valor da linha do ajudante com o tom informado.
@Composable
internal fun RowScope.PhoneHelperValueRow(
    value: String,
    tone: ValueTone,
) = RowValue(value, tone)
