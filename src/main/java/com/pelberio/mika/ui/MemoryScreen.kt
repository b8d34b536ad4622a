/*
 * Builds the memory data page in Compose. It shows the memory list, skills and pending items from
 * a view model, and links to the Web sites and Routes sub-pages. MemoryDataScreen keeps the
 * current page and shows only one screen at a time. MemoryScreen reads the vm.ui state and draws
 * the segmented sections, the switches and the settings cards. Local state decides which sheet or
 * dialog is open: the long-press sheet, the edit dialog or the add dialog. Every change goes
 * through a vm call, and the vm's own state drives the message popup and the two-step clear
 * dialog.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.BoxedField
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaNoticeDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaDesign
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * The memory data page: swaps the whole screen between [MemoryScreen] and the
 * Web sites / Routes sub-pages.
 */
@Composable
fun MemoryDataScreen(
    vm: MemoryViewModel,
    webSites: WebSitesState,
    routesCount: Int?,
    onClearRoutes: () -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the open sub-page across activity recreation, such as a rotation, so
    // the user is not thrown back to Home.
    var page by rememberSaveable { mutableStateOf(MemoryDataPage.Home) }
    // The same callback serves as the system back handler and as each sub-page's own back action,
    // so both paths lead to Home in the same way.
    val goHome = { page = MemoryDataPage.Home }
    // Back on a sub-page returns Home; at Home no handler is installed here.
    if (page != MemoryDataPage.Home) BackHandler(onBack = goHome)
    // Only one branch is in composition at a time. Opening a sub-page therefore drops
    // MemoryScreen's local dialog and search-toggle state, and it starts fresh on return.
    when (page) {
        // webSitesCount is always a non-null size here, so the saved-data card always appears on
        // this route even when routesCount is null.
        MemoryDataPage.Home -> MemoryScreen(
            vm = vm, onBack = onBack,
            webSitesCount = webSites.sites.size,
            onOpenWebSites = { page = MemoryDataPage.WebSites },
            routes = routesCount,
            onOpenRoutes = { page = MemoryDataPage.Routes },
        )
        MemoryDataPage.WebSites -> WebSitesScreen(webSites, goHome)
        MemoryDataPage.Routes -> RoutesScreen(
            routesCount, onClearRoutes, goHome,
        )
    }
}

/**
 * Shown alone, the null defaults for webSitesCount and routes hide the saved-data card, and the
 * open callbacks do nothing.
 */
@Composable
fun MemoryScreen(
    vm: MemoryViewModel,
    onBack: () -> Unit,
    webSitesCount: Int? = null,
    onOpenWebSites: () -> Unit = {},
    routes: Int? = null,
    onOpenRoutes: () -> Unit = {},
) {
    // Back leaves the memory screen.
    BackHandler(onBack = onBack)
    // collectAsState recomposes on each emission of vm.ui; s is the latest snapshot and is read
    // throughout, including by the dialogs below the page.
    val s by vm.ui.collectAsState()
    // Dialog targets (nullable / bool).
    var editing by remember { mutableStateOf<Row?>(null) }
    var acting by remember { mutableStateOf<Row?>(null) }   // the row the long-press sheet targets
    // Adding needs only a flag because the add dialog has no existing row to target.
    var adding by remember { mutableStateOf(false) }
    // Search field toggle; search is offered on every segment except Skills.
    var searching by rememberSaveable { mutableStateOf(false) }
    val searchable = s.segment != Segment.Skills

    SubPage(stringResource(R.string.settings_memory_data), onBack,
        trailing = if (searchable) ({
            BarIconButton(MikaIcons.search, stringResource(R.string.search), {
                // Closing the field clears the query. Otherwise the field would stay visible,
                // because it is also shown whenever the query is non-empty.
                searching = !searching
                if (!searching) vm.search("")
            })
        }) else null
    ) {
        // Only whether brokenNotice is present matters; the card always shows the same fixed
        // string.
        if (s.brokenNotice != null) {
            GroupCard { Text(stringResource(R.string.memory_broken_notice)) }
        }
        val counts = s
        // These labels are looked up by position, so their order must match Segment.entries. For
        // example, with pendingCount 3 the third label is memory_pending_n formatted with 3.
        val segLabels = listOf(
            stringResource(R.string.memory_memory),
            stringResource(R.string.memory_skills),
            if (counts.pendingCount > 0) stringResource(R.string.memory_pending_n, counts.pendingCount)
            else stringResource(R.string.memory_pending),
        )
        // The selected index comes from the segment's position in Segment.entries, and the tap
        // callback maps the index back the same way.
        SegmentedControl(segLabels, Segment.entries.indexOf(s.segment),
            { vm.select(Segment.entries[it]) },
            testTags = SEGMENT_TAGS)

        // A saved query keeps the field open even when the toggle is off, so a leftover filter is
        // always visible.
        if (searchable && (searching || s.query.isNotEmpty())) {
            SearchField(s.query, vm::search,
                stringResource(R.string.search),
                Modifier.testTag("memory-search"))
        }

        when (s.segment) {
            Segment.Memories -> {
                if (s.rows.isEmpty()) {
                    GroupLabel("")
                    // Blank query: no memories yet; otherwise the search found nothing.
                    val emptyRes = if (s.query.isBlank()) R.string.memory_empty else R.string.not_found
                    EmptyNote(stringResource(emptyRes))
                }
                // Groups appear in KIND_GROUPS order. Rows whose kind is not one of the three
                // listed kinds are not drawn in any group.
                for ((kind, label) in KIND_GROUPS) {
                    val group = s.rows.filter { it.kind == kind }
                    if (group.isEmpty()) continue
                    GroupLabel(label)
                    // A long press stores the row in acting, which opens the action sheet below
                    // the page.
                    GroupCard { memoryKindRowsCard(group, onLongPress = { acting = it }) }
                }
                // Manual add is always offered.
                GroupLabel("")
                GroupCard { addRowCard(onAdd = { adding = true }) }
            }
            // Skills shows the non-draft list; Pending reuses the same section with drafts after
            // the pending rows.
            Segment.Skills -> SkillsSection(vm, s.skills, showDrafts = false)
            Segment.Pending -> {
                // The empty note depends on pendingCount, while the card below depends on the
                // pending list, so the two checks are separate.
                if (s.pendingCount == 0) {
                    GroupLabel("")
                    EmptyNote(stringResource(R.string.memory_nothing_pending))
                }
                if (s.pending.isNotEmpty()) {
                    GroupLabel(stringResource(R.string.memory_pending_title))
                    GroupCard { pendingRowsCard(s, vm) }
                }
                SkillsSection(vm, s.skills, showDrafts = true)
            }
        }

        // Memory on/off switches.
        GroupLabel(stringResource(R.string.memory_switches))
        GroupCard { switchesCard(vm, s) }
        // Saved data links, shown only when a count is given.
        if (webSitesCount != null || routes != null) {
            GroupLabel(stringResource(R.string.settings_saved_data))
            GroupCard {
                savedDataCard(webSitesCount, routes, onOpenWebSites, onOpenRoutes)
            }
        }
        GroupCard { settingsCard(vm) }
    }

    // Long-press action sheet: edit, pin/unpin, delete.
    acting?.let { row ->
        val acts = listOf(
            SheetAction(stringResource(R.string.edit_it), false, { editing = row }),
            SheetAction(stringResource(if (row.pinned) R.string.unpin else R.string.pin), false,
                { vm.setPinned(row.id, !row.pinned) }),
            SheetAction(stringResource(R.string.confirm_delete), true, { vm.delete(row.id) }),
        )
        // Dismissing clears acting, which removes the sheet from composition.
        ActionSheet(row.content, acts, onDismiss = { acting = null })
    }

    // Edit a memory.
    editing?.let { row ->
        EditDialog(title = stringResource(R.string.edit_it), initial = row.content,
            keywords = row.keywords,
            onDismiss = { editing = null },
            onSave = { text, kws, _ -> vm.edit(row.id, text, kws); editing = null })
    }

    // Add a memory manually.
    if (adding) {
        // Only the add flow sets editKind, which shows the kind radio rows.
        EditDialog(title = stringResource(R.string.memory_add), initial = "",
            keywords = emptyList(),
            onDismiss = { adding = false },
            editKind = true,
            onSave = { text, kws, kind -> vm.add(kind, text, kws); adding = false })
    }

    // Info popup.
    s.message?.let { msg -> MikaNoticeDialog(message = msg, onDismiss = vm::dismissMessage) }

    // Stage 1 shows the first warning. Any other positive stage shows the final wording, and zero
    // shows nothing.
    if (s.clearStage > 0) {
        MikaDialog(
            onDismissRequest = vm::cancelClear,
            title = { Text(if (s.clearStage == 1) stringResource(R.string.memory_clear_title)
                          else stringResource(R.string.memory_clear_final_title)) },
            text = { Text(if (s.clearStage == 1) stringResource(R.string.memory_clear_body)
                            else stringResource(R.string.memory_clear_final)) },
            confirmButton = {
                TextButton(vm::confirmClear, modifier = Modifier.testTag("confirm-clear")) {
                    Text(if (s.clearStage == 1) stringResource(R.string.memory_clear_continue)
                        else stringResource(R.string.memory_clear_do))
                }
            },
            dismissButton = { TextButton(vm::cancelClear) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * One tag per segment in entry order, for example "segment-Skills", passed alongside the labels.
 */
private val SEGMENT_TAGS = Segment.entries.map { "segment-${it.name}" }

/** Memory kinds in display order, with their group labels. */
private val KIND_GROUPS: List<Pair<MemoryKind, String>>
    get() = listOf(
        MemoryKind.fact to tr(R.string.memory_about_you),
        MemoryKind.preference to tr(R.string.memory_preferences),
        MemoryKind.procedure to tr(R.string.memory_procedures),
    )

/**
 * This is a getter, so tr runs on every access. Index i here pairs with KIND_GROUPS[i] when
 * EditDialog converts the chosen radio index into a MemoryKind.
 */
internal val KIND_NAMES: List<String>
    get() = listOf(tr(R.string.memory_fact),
        tr(R.string.memory_preferences), tr(R.string.memory_procedures))

/** An on/off switch row. */
@Composable
internal fun SwitchRow(title: String, sub: String, on: Boolean, enabled: Boolean = false, primary: Boolean = false, onChange: (Boolean) -> Unit) {
    // enabled defaults to false, so ListRow receives false unless the caller passes true; primary
    // is forwarded as first.
    ListRow(
        null,
        title = title,
        subtitle = sub,
        first = primary,
        enabled = enabled,
        trailing = { MikaSwitch(on, onChange) },
    )
}

/** A memory row: pin marker and source, plus a "was …" line if it replaced another
 *  memory. Each row is testTag'd "memory-row".
 */
@Composable
internal fun MemoryRow(row: Row, enabled: Boolean = true, onClick: () -> Unit = {}, first: Boolean = false) {
    // When the row is not pinned the prefix is empty, so the subtitle starts directly with the
    // source.
    val pin = if (row.pinned) stringResource(R.string.memory_pinned_prefix) else ""
    val wasNote = row.replaces?.let { stringResource(R.string.memory_was, it) }
    Box(Modifier.testTag("memory-row")) {
        // listOfNotNull drops a missing "was" note. A pinned row that replaced "x" gets the
        // prefixed source line, then the memory_was line formatted with x.
        ListRow(
            null,
            title = row.content,
            subtitle = listOfNotNull("$pin${row.source}", wasNote).joinToString("\n"),
            first = first,
            enabled = enabled,
            onClick = onClick,
        )
    }
}

/**
 * The clickable modifier comes before padding, so the tap area includes the padding around the
 * text.
 */
@Composable
fun Link(text: String, onClick: () -> Unit) {
    // Clickable text link: accent color, medium weight, hint size.
    Text(
        text,
        Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        style = MikaType.hint,
        fontWeight = FontWeight.Medium,
        color = MikaTheme.colors.accent,
    )
}

/** Edit a memory's text + keywords, or add a new one. */
@Composable
private fun EditDialog(
    title: String, initial: String, keywords: List<String>,
    onDismiss: () -> Unit,
    editKind: Boolean = false,
    onSave: (String, List<String>, MemoryKind) -> Unit,
) {
    // remember captures initial only on first composition. Each opening starts fresh because the
    // callers remove the dialog when they clear editing or adding.
    var text by remember { mutableStateOf(initial) }
    // Keywords are edited as one space-joined string and split back into a list on save.
    var kw by remember { mutableStateOf(keywords.joinToString(" ")) }
    // New/edited memories default to "Fact"; the add flow lets the user pick the kind.
    var kind by remember { mutableIntStateOf(0) }
    MikaDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            KeyboardDismissArea {
                // The spacing is the sum of two design tokens.
                Column(verticalArrangement = Arrangement.spacedBy(MikaDesign.SpaceMd + MikaDesign.SpaceSm2)) {
                    BoxedField(text, { text = it }, singleLine = false, minLines = 3, maxLines = 6)
                    Text(stringResource(R.string.memory_keywords_hint), style = MikaType.hint, color = MikaTheme.colors.muted)
                    BoxedField(kw, { kw = it }, singleLine = true)
                    // Each radio row's index i is the value stored in kind, and it maps to
                    // KIND_GROUPS[i] on save.
                    if (editKind) KIND_NAMES.forEachIndexed { i, n -> RadioRow(n, kind == i, { kind = i }) }
                }
            }
        },
        confirmButton = {
            TextButton({
                // Keywords are split on runs of whitespace and blanks are dropped, so "a  b "
                // gives [a, b] and an empty field gives an empty list. The text is passed
                // untrimmed. The dialog never closes itself; each onSave caller clears its own
                // flag.
                onSave(text, kw.split(Regex("\\s+")).filter { it.isNotBlank() }, KIND_GROUPS[kind].first)
            }, modifier = Modifier.testTag("memory-save")) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
