/*
 * Renders the skills tab in one of two modes chosen by showDrafts: a review mode with skill drafts
 * and draft app knowledge, or a normal mode with installed skills, an import entry and the
 * remaining app knowledge. Four pieces of local state in SkillsSection drive everything that opens
 * on tap: viewing holds the one expanded id, acting opens a row's action sheet, importing opens
 * the import dialog and editing opens the edit-then-approve dialog. Every change goes through a
 * MemoryViewModel call, and the composables here only read the SkillsUi and row data they are
 * given. Skill rows and app-knowledge rows both render their diff and full text through
 * ChangesAndText.
 */
package com.pelberio.mika.ui

import android.content.Intent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.skills.SkillImport
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * The 技能与学习 tab's technique + learning blocks: 自己设定 (installed overlays,
 * tap for view / share / 回滚 / delete actions), 想要教 Mika 什么
 * 吗 (import), 要把 Mika 教得更好 (drafts), and app knowledge.
 */
@Composable
fun SkillsSection(vm: MemoryViewModel, ui: SkillsUi, showDrafts: Boolean) {
    // Only one id is held at a time, so expanding a row in any list collapses whichever row was
    // open before; every toggle below sets it to null when the tapped id is already the one shown.
    var viewing by remember { mutableStateOf<String?>(null) }
    // A non-null draft here shows the edit dialog at the bottom of this function.
    var editing by remember { mutableStateOf<SkillRow?>(null) }
    // A non-null row here shows the action sheet for that installed skill; only the sheet's
    // dismiss callback clears it.
    var acting by remember { mutableStateOf<SkillRow?>(null) }
    var importing by remember { mutableStateOf(false) }
    // Read during composition because the share action runs inside a click lambda, which cannot
    // read a composition local itself.
    val context = LocalContext.current
    // The action sheet and both dialogs after this branch are composed in either mode, since their
    // state lives outside it.
    if (showDrafts) {
        // The whole drafts group, label included, is skipped when there are no drafts.
        if (ui.drafts.isNotEmpty()) {
            GroupLabel(stringResource(R.string.skills_drafts))
            GroupCard {
                // Passing i == 0 marks only the top row of each card as first.
                ui.drafts.forEachIndexed { i, row ->
                    Column(Modifier.testTag("skill-row")) {
                        // Tapping the title toggles expansion exactly as the view-full button
                        // does.
                        ListRow(
                            title = row.display,
                            subtitle = row.description.ifBlank { null },
                            first = i == 0,
                            tag = stringResource(R.string.skills_imported).takeIf { row.imported },
                            onClick = { viewing = if (viewing == row.id) null else row.id },
                        )
                        // The diff shows whenever the draft has changed lines, while the full text
                        // needs the row to be expanded.
                        SkillBody(row, viewing == row.id)
                        RowActions {
                            MikaButton(
                                text = if (viewing == row.id) stringResource(R.string.skills_hide_full)
                                    else stringResource(R.string.skills_view_full),
                                onClick = { viewing = if (viewing == row.id) null else row.id },
                                kind = ButtonKind.Tonal,
                                size = ButtonSize.Small,
                            )
                            // Editing does not change the draft directly; it opens the dialog,
                            // whose confirm approves the edited text.
                            MikaButton(
                                text = stringResource(R.string.drafts_edit_note),
                                onClick = { editing = row },
                                kind = ButtonKind.Tonal,
                                size = ButtonSize.Small,
                            )
                            // Approves with the draft's markdown unchanged; the edit dialog passes
                            // its edited text to the same call instead.
                            MikaButton(
                                text = stringResource(R.string.drafts_approve),
                                onClick = { vm.approveSkill(row.id, row.markdown) },
                                size = ButtonSize.Small,
                            )
                        }
                    }
                }
            }
        }
        // This Draft filter and the non-Draft filter in the other branch split app knowledge so
        // each entry appears in exactly one mode.
        val appDrafts = ui.appKnowledge.filter { it.stage == AppKnowledgeStage.Draft }
        if (appDrafts.isNotEmpty()) {
            GroupLabel(stringResource(R.string.skills_app_drafts))
            GroupCard {
                appDrafts.forEachIndexed { i, row ->
                    AppKnowledgeItem(vm, row, i == 0, viewing == row.id) {
                        viewing = if (viewing == row.id) null else row.id
                    }
                }
            }
        }
    } else {
        // Empty state goes in MY taste's card; 想要教 Mika 什么吗 stays in
        // its own get-more group.
        GroupLabel(stringResource(R.string.skills_mine))
        // The card is drawn even when nothing is installed, so the empty note sits inside it.
        GroupCard {
            if (ui.installed.isEmpty()) {
                EmptyNote(stringResource(R.string.skills_empty))
            }
            // Suspended takes precedence over trial, so a suspended row in trial shows only the
            // suspended label.
            ui.installed.forEachIndexed { i, row ->
                val status = if (row.suspended) stringResource(R.string.skills_suspended)
                    else if (row.trial) stringResource(R.string.skills_trial) else null
                // Joins just the labels that apply with " · ", for example user-created and trial
                // give two labels with recent items joined inside their own label; when none apply
                // the tag is an empty string.
                val tag = listOfNotNull(
                    stringResource(R.string.skills_user_created).takeIf { row.userCreated },
                    stringResource(R.string.skills_imported).takeIf { row.imported },
                    status,
                    row.recent.takeIf { it.isNotEmpty() }?.let { stringResource(R.string.skills_recent, it.joinToString(" · ")) },
                ).joinToString(" · ")
                // Same test tag as the draft rows, so tests find rows in either mode by one tag.
                Column(Modifier.testTag("skill-row")) {
                    // The switch shows the inverse of suspended: turning it off calls
                    // setSkillSuspended with true.
                    ListRow(
                        title = row.display,
                        subtitle = row.description.ifBlank { null },
                        first = i == 0,
                        tag = tag,
                        // Tapping the row opens its action sheet.
                        onClick = { acting = row },
                        trailing = {
                            Switch(
                                checked = !row.suspended,
                                onCheckedChange = { vm.setSkillSuspended(row.name, !it) },
                            )
                        },
                    )
                    // Installed rows have no view button, so expansion comes only from the first
                    // action in the sheet.
                    SkillBody(row, viewing == row.id)
                }
            }
        }
        // The import entry is always shown in normal mode, whatever is installed.
        GroupLabel(stringResource(R.string.skills_get))
        GroupCard {
            ListRow(
                title = stringResource(R.string.skills_import),
                subtitle = stringResource(R.string.skills_import_sub),
                first = true,
                trailing = {
                    MoreGlyph(
                        Icons.Outlined.FileDownload,
                        stringResource(R.string.skills_import),
                    )
                },
                onClick = { importing = true },
            )
        }
        // Non-draft app knowledge; drafts belong in the review blocks above.
        val appList = ui.appKnowledge.filter { it.stage != AppKnowledgeStage.Draft }
        // Like the drafts group, this label and card are skipped when the list is empty.
        if (appList.isNotEmpty()) {
            GroupLabel(stringResource(R.string.skills_app_knowledge))
            GroupCard {
                appList.forEachIndexed { i, row ->
                    AppKnowledgeItem(vm, row, i == 0, viewing == row.id) {
                        viewing = if (viewing == row.id) null else row.id
                    }
                }
            }
        }
    }
    // The sheet works on the row captured when it was tapped; the restore slot is null unless
    // canRestore is true, and listOfNotNull drops it, giving three or four actions.
    acting?.let { row ->
        ActionSheet(
            title = row.display,
            actions = listOfNotNull(
                SheetAction(
                    if (viewing == row.id) stringResource(R.string.skills_hide_full)
                    else stringResource(R.string.skills_view_full),
                ) { viewing = if (viewing == row.id) null else row.id },
                SheetAction(stringResource(R.string.skills_share)) {
                    // A plain-text send with the display name as subject and the body built by
                    // SkillImport.shareable from the row's markdown.
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, row.display)
                        .putExtra(Intent.EXTRA_TEXT, SkillImport.shareable(row.markdown))
                    // The chooser gets a null title and is started from the context captured at
                    // the top.
                    context.startActivity(Intent.createChooser(send, null))
                },
                if (row.canRestore) {
                    SheetAction(stringResource(R.string.skills_restore_prev)) {
                        // Restore, delete and the suspend switch all key on the skill's name,
                        // while expansion keys on its id.
                        vm.restorePreviousSkill(row.name)
                    }
                } else null,
                SheetAction(stringResource(R.string.confirm_delete), true) {
                    vm.deleteSkill(row.name)
                },
            ),
        ) { acting = null }
    }
    // The field and error are remembered inside this if, so they are dropped when the dialog
    // closes and each opening starts empty with no error.
    if (importing) {
        var name by remember { mutableStateOf("") }
        var problem by remember { mutableStateOf<String?>(null) }
        // Confirm is disabled while the name is blank; importSkill returning null closes the
        // dialog, while any returned string is kept as the problem and the dialog stays open.
        MikaDialog(
            onDismissRequest = { importing = false },
            title = { Text(stringResource(R.string.skills_import)) },
            text = {
                KeyboardDismissArea {
                    Column {
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The error stays under the field until the next confirm, because typing
                        // does not clear it.
                        problem?.let { Text(it, color = MikaTheme.colors.bad, style = MikaType.hint) }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = name.isNotBlank(),
                    onClick = {
                        problem = vm.importSkill(name)
                        if (problem == null) importing = false
                    },
                ) { Text(stringResource(R.string.confirm_ok)) }
            },
            dismissButton = {
                TextButton(onClick = { importing = false }) {
                    Text(stringResource(R.string.confirm_cancel))
                }
            },
        )
    }
    // Keyed by draft.id so opening a different draft reseeds the field from its own markdown
    // instead of keeping earlier edits.
    editing?.let { draft ->
        var text by remember(draft.id) { mutableStateOf(draft.markdown) }
        // Confirm approves the edited text and closes; cancel or dismiss closes and discards the
        // edits.
        MikaDialog(
            onDismissRequest = { editing = null },
            title = { Text(stringResource(R.string.drafts_edit_note)) },
            text = {
                KeyboardDismissArea {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.approveSkill(draft.id, text)
                    editing = null
                }) { Text(stringResource(R.string.drafts_approve)) }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }) {
                    Text(stringResource(R.string.confirm_cancel))
                }
            },
        )
    }
}

/**
 * One app-knowledge entry: a plain-language state word, its
 * learned text, and the maintenance actions.
 */
@Composable
private fun AppKnowledgeItem(
    vm: MemoryViewModel,
    row: AppKnowledgeRow,
    first: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // replaced is checked first, so it overrides any stage; drafts are split by revision, and the
    // else branch covers every stage not named here.
    val state = when {
        row.replaced -> tr(R.string.skills_app_replaced)
        row.stage == AppKnowledgeStage.Draft ->
            tr(if (row.revision) R.string.skills_app_revision else R.string.skills_app_addition)
        row.stage == AppKnowledgeStage.Trial -> stringResource(R.string.skills_trial)
        row.stage == AppKnowledgeStage.Verified -> tr(R.string.skills_verified)
        else -> tr(R.string.skills_archived)
    }
    Column {
        ListRow(
            title = row.name,
            subtitle = state,
            first = first,
            onClick = onToggle,
        )
        // Shares the diff and expand behaviour used by skill rows.
        ChangesAndText(row.changedLines, row.markdown, expanded)
        RowActions {
            MikaButton(
                text = if (expanded) stringResource(R.string.skills_hide_full)
                    else stringResource(R.string.skills_view_full),
                onClick = onToggle,
                kind = ButtonKind.Tonal,
                size = ButtonSize.Small,
            )
            // Accepting is offered only for drafts.
            if (row.stage == AppKnowledgeStage.Draft) {
                MikaButton(
                    text = stringResource(R.string.skills_accept_try),
                    onClick = { vm.approveAppDraft(row.id) },
                    size = ButtonSize.Small,
                )
            }
            // Archive is hidden for verified or replaced entries, so drafts and trial entries both
            // reach rejectAppDraft through it.
            if (row.stage != AppKnowledgeStage.Verified && !row.replaced) {
                MikaButton(
                    text = stringResource(R.string.skills_archive),
                    onClick = { vm.rejectAppDraft(row.id) },
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                )
            }
        }
    }
}

/**
 * Adapts a SkillRow to the shared diff and text block.
 */
@Composable
private fun SkillBody(row: SkillRow, expanded: Boolean) {
    ChangesAndText(row.changedLines, row.markdown, expanded)
}

/** The change diff + full text under an expanded row (shared by techniques and
 *  app knowledge). The diff shows for collapsed rows too, so an edited entry
 *  flags its change without a tap. */
@Composable
private fun ChangesAndText(changedLines: List<String>, markdown: String, expanded: Boolean) {
    val mikaColors = MikaTheme.colors
    // Nothing is drawn for a collapsed row with no changes, which avoids an empty padded column
    // under it.
    if (changedLines.isEmpty() && !expanded) return
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
        if (changedLines.isNotEmpty()) {
            Text(stringResource(R.string.skills_changed_lines), color = mikaColors.ink3, style = MikaType.hint)
            for (line in changedLines) {
                // Only a leading "+" gets the ok colour; every other line gets the bad colour, so
                // "+ ask first" shows as ok and "- ask later" as bad.
                val diffColor = if (line.startsWith("+")) mikaColors.ok else mikaColors.bad
                Text(line, color = diffColor, style = MikaType.hint)
            }
        }
        // The full markdown follows the diff and is drawn only while the row is expanded.
        if (expanded) {
            Text(
                text = markdown,
                modifier = Modifier.padding(top = 6.dp),
                color = mikaColors.ink2,
                style = MikaType.hint,
            )
        }
    }
}
