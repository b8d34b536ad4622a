package com.pelberio.mika.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/** The memories of one kind; a tap opens the row's actions. */
@Composable
internal fun memoryKindRowsCard(rows: List<Row>, onLongPress: (Row) -> Unit) =
    rows.forEach { row -> MemoryRow(row, enabled = true, onClick = { onLongPress(row) }) }

@Composable
internal fun addRowCard(onAdd: () -> Unit) =
    ListRow(MikaIcons.plus, title = stringResource(R.string.memory_add), first = true, onClick = onAdd)

/** Memories waiting for review, each with keep and drop. */
@Composable
internal fun pendingRowsCard(s: MemoryUi, vm: MemoryViewModel) = MemoryPendingListMA(rememberUpdatedState(s), vm)

/** The three memory switches; each changes only its own field. */
@Composable
internal fun switchesCard(vm: MemoryViewModel, s: MemoryUi) = MemorySwitchRowsMA(vm, rememberUpdatedState(s))

/** Clearing all memory, which asks twice. */
@Composable
internal fun settingsCard(vm: MemoryViewModel) = ListRow(
    MikaIcons.trash, title = stringResource(R.string.memory_clear_all), first = true,
    titleColor = MikaTheme.colors.bad, onClick = memoryClearRequestMA(vm),
)

/** A small trailing glyph for a row that opens more. */
@Composable
internal fun MoreGlyph(icon: ImageVector, contentDescription: String) =
    Icon(icon, contentDescription, Modifier.size(20.dp), tint = MikaTheme.colors.ink3)
