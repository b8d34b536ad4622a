/*
 * Adds one lazy-list item that shows the memory and skill notes from one exchange, each with
 * inline action links that call into the view model with the exchange's run id. Nothing is added
 * when the exchange has no run id or no notes. `NoteLine` lays out one note as a row, with its
 * text on the left and its links on the right.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Memory and skill notes minted from one exchange, each with its actions,
 * rendered as a single list item keyed by the exchange index.
 */
fun LazyListScope.learningNotes(index: Int, ex: Exchange, vm: ChatViewModel) {
    // Each action callback needs the run id, so an exchange without one shows no notes at all, not
    // even as plain text.
    val runId = ex.runId ?: return
    // When both lists are empty, no item is emitted, so the list does not get an empty padded gap.
    if (ex.memoryNotes.isEmpty() && ex.skillNotes.isEmpty()) return

    // Lazy lists reject duplicate keys, so calling this twice with the same index in one list
    // would fail.
    item(key = "m$index") {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 8.dp)
                .testTag("learning-notes")
        ) {
            ex.memoryNotes.forEach { note ->
                NoteLine(vm.noteText(note)) {
                    // A pending note offers approve or reject, and undo is offered only when
                    // nothing is pending; a note with neither shows text alone.
                    if (note.pendingId != null) {
                        Link(stringResource(R.string.ok_yes)) { vm.approveNote(runId, note) }
                        Link(stringResource(R.string.no_thanks)) { vm.rejectNote(runId, note) }
                    } else if (note.undoToken != null) {
                        Link(stringResource(R.string.undo)) { vm.undoNote(runId, note) }
                    }
                }
            }
            ex.skillNotes.forEach { note ->
                NoteLine(note.text) {
                    // The two skill checks are independent, so a note with both a draft id and a
                    // suspended value shows all three links.
                    if (note.draftId != null) {
                        Link(stringResource(R.string.take_a_look)) { vm.viewSkill(note) }
                    }
                    if (note.suspended != null) {
                        Link(stringResource(R.string.restore)) { vm.restoreSkill(runId, note) }
                        Link(stringResource(R.string.confirm_delete)) {
                            vm.deleteSkill(runId, note)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NoteLine(text: String, actions: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text all remaining width, so long text wraps and the action links
        // stay at the row's end.
        Text(
            text,
            Modifier.weight(1f),
            color = MikaTheme.colors.ink3,
            style = MikaType.hint,
        )
        actions()
    }
}
