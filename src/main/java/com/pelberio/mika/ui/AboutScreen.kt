/*
 * Renders the about page as a Compose screen with a single bottom-sheet slot on top of it.
 * AboutScreen reads UpdateState for the check row's trailing value and for the update and
 * changelog sheets. Every link, license tap and update request leaves through its callbacks. A
 * saved sheet variable picks at most one sheet at a time: rows set it, and each sheet's dismiss
 * clears it through hide. The sheets share AboutSheetFrame for their chrome, and the update and
 * changelog sheets share NotesBox. A manual check compares a remembered round number with
 * updateState.manualRounds, so each check's outcome is shown once.
 */
package com.pelberio.mika.ui

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * "关于" page: a hero, three setting-style groups, a data-safety note and a license
 * footer, plus a single-slot bottom sheet (update / changelog / feedback / diagnostics).
 *
 * Everything stateful arrives as parameters (version strings, [UpdateState], a
 * diagnostics renderer) so the screen stays a pure UI layer.
 */
@Composable
@Suppress("LongParameterList")
fun AboutScreen(
    versionName: String,
    build: String,
    beta: Boolean,
    updateState: UpdateState,
    issueUrl: String,
    onCheckForUpdate: () -> Unit,
    onOpenLink: (String) -> Unit,
    onOpenLicense: () -> Unit,
    onBack: () -> Unit,
    /** The diagnostics report, rendered lazily so it is built only when the user opens the
     * diagnostics view. Defaults to an empty report so previews need not supply one. */
    diagnostics: () -> String = { "" },
) {
    val c = MikaTheme.colors
    val ctx = LocalContext.current
    // Holds which sheet is open, or null for none. Because it uses rememberSaveable, the open
    // sheet comes back after the activity is recreated, unlike waitingRound below, which uses
    // plain remember.
    var sheet by rememberSaveable { mutableStateOf<AboutSheet?>(null) }

    // A manual check reports its outcome once. Keyed on `manualRounds`, the effect acts
    // only when a round newer than the one we started waiting on has completed.
    // [waitingRound] holds the round we started waiting on (-1 = idle). An available
    // update opens its sheet; otherwise a toast tells offline or up to date.
    val waitingRound = remember { mutableIntStateOf(-1) }
    // The effect restarts on every change of manualRounds but acts only while a wait is pending.
    // Example: a tap with manualRounds = 3 stores 3, and when the count becomes 4, 4 > 3 resets
    // the wait and reports. Changes that arrive while waitingRound is -1 are ignored. A pending
    // wait is lost if the activity is recreated, because waitingRound is not saved, so that round
    // shows nothing.
    LaunchedEffect(updateState.manualRounds) {
        if (waitingRound.intValue >= 0 && updateState.manualRounds > waitingRound.intValue) {
            waitingRound.intValue = -1
            when {
                // The order of the branches matters: a known update opens the sheet even if the
                // status also reads Failed.
                updateState.update != null -> sheet = AboutSheet.Update
                // Only CheckStatus.Failed gives the offline toast; every other status without an
                // update counts as up to date.
                updateState.status == CheckStatus.Failed ->
                    Toast.makeText(ctx, AboutCopy.OFFLINE_TOAST, Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(ctx, AboutCopy.UP_TO_DATE_TOAST, Toast.LENGTH_SHORT).show()
            }
        }
    }

    PageScaffold(title = AboutCopy.TITLE, onBack = onBack) {
        Hero(versionName = versionName, build = build, beta = beta)

        // — 版本与更新 —
        GroupCard {
            // The row is highlighted once an update is known. Tapping it then reopens the update
            // sheet instead of starting another check.
            ListRow(
                icon = MikaIcons.info, title = AboutCopy.CHECK, subtitle = null,
                highlight = updateState.update != null,
                trailing = { TrailingValue(AboutCopy.checkValue(updateState)) },
                onClick = {
                    if (updateState.update != null) {
                        sheet = AboutSheet.Update
                    } else {
                        // The current round is stored before onCheckForUpdate runs. If the
                        // callback raised manualRounds synchronously and the round were stored
                        // after it, the stored value would equal the new count, the > test would
                        // never pass, and no result would show.
                        waitingRound.intValue = updateState.manualRounds
                        onCheckForUpdate()
                    }
                },
            )
            // Opens the changelog sheet, which shows updateState.latest whether or not it is newer
            // than the installed version.
            ListRow(
                icon = MikaIcons.clock, title = AboutCopy.CHANGELOG, subtitle = null,
                highlight = false, onClick = { sheet = AboutSheet.Changelog },
            )
        }

        // — 信息与反馈 —
        GroupCard {
            // This highlighted row opens the feedback sheet rather than a link; the testTag lets
            // tests find it.
            ListRow(
                icon = MikaIcons.code,
                title = AboutCopy.FEEDBACK, subtitle = AboutCopy.FEEDBACK_SUB, highlight = true,
                trailing = { ExternalMark() }, onClick = { sheet = AboutSheet.Feedback },
                modifier = Modifier.testTag("feedback-row"),
            )
            // Opens the diagnostics sheet directly, skipping the feedback sheet.
            ListRow(
                icon = MikaIcons.copy, title = AboutCopy.DIAGNOSTICS, subtitle = AboutCopy.DIAGNOSTICS_SUB,
                highlight = false, onClick = { sheet = AboutSheet.Diagnostics },
            )
        }

        // — 数据与外链 —
        GroupCard {
            // The link rows only pass a fixed address to onOpenLink; the screen itself never opens
            // anything.
            ListRow(
                icon = MikaIcons.shield, title = AboutCopy.DATA_SAFETY,
                subtitle = AboutCopy.DATA_SAFETY_SUB, highlight = false,
                trailing = { ExternalMark() }, onClick = { onOpenLink(MikaRepo.DATA_SAFETY_URL) },
            )
            ListRow(
                icon = MikaIcons.info, title = AboutCopy.PRIVACY_POLICY,
                subtitle = AboutCopy.PRIVACY_POLICY_SUB, highlight = false,
                trailing = { ExternalMark() }, onClick = { onOpenLink(MikaRepo.PRIVACY_URL) },
            )
            ListRow(
                icon = MikaIcons.copy, title = AboutCopy.OSS_ACKNOWLEDGEMENTS,
                subtitle = AboutCopy.OSS_ACKNOWLEDGEMENTS_SUB, highlight = false,
                trailing = { ExternalMark() }, onClick = { onOpenLink(MikaRepo.LICENSE_INDEX_URL) },
            )
            // This row and the changelog sheet's all-releases button pass the same address
            // literal, so change both together.
            ListRow(
                icon = MikaIcons.clock, title = AboutCopy.CHANGELOG_ALL,
                subtitle = AboutCopy.CHANGELOG_ALL_SUB, highlight = false,
                trailing = { ExternalMark() }, onClick = { onOpenLink("https://downloads.example/releases") },
            )
        }

        // 数据安全提示
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp)
                .background(c.okSoft, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                MikaIcons.shield, null, Modifier.padding(top = 1.dp).size(18.dp), tint = c.ok,
            )
            Text(AboutCopy.DATA_NOTE, color = c.ink2, style = MikaType.caption)
        }

        // Footer: the license notice with a tappable license span, the author line and
        // the derivative note; the testTags pin the tappable rows.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Splits the localized sentence around its %1$s placeholder. For "Released under
            // %1$s.", pre is "Released under " and post is ".". If the placeholder is missing, the
            // whole string becomes pre and the link text goes at the end. Text after a second
            // placeholder is dropped.
            val (pre, post) = stringResource(R.string.about_released_under).split("%1\$s")
                .let { it[0] to it.getOrElse(1) { "" } }
            // Only the inserted link text is tinted in the accent color, but the whole Text below
            // is clickable.
            val licenseText = buildAnnotatedString {
                append(pre)
                withStyle(SpanStyle(color = c.accent)) { append(AboutCopy.LICENSE_LINK) }
                append(post)
            }
            // The Modifier order matters: clip comes before clickable so the ripple is rounded,
            // and padding comes after clickable so the padded area also takes taps.
            Text(
                licenseText,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onOpenLicense)
                    .padding(horizontal = 6.dp, vertical = 2.dp)
                    .testTag("about-license"),
                color = c.ink3, textAlign = TextAlign.Center, style = MikaType.hint,
            )
            // The author line is plain text and not clickable.
            Text(
                AboutCopy.AUTHOR, modifier = Modifier.padding(top = 2.dp),
                color = c.ink3, style = MikaType.hint,
            )
            // Derivative-work note, tappable like the license line.
            Text(
                stringResource(R.string.about_derivative_note),
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onOpenLicense)
                    .padding(horizontal = 6.dp, vertical = 2.dp)
                    .testTag("about-derivative-note"),
                color = c.ink3, textAlign = TextAlign.Center, style = MikaType.hint,
            )
        }
    }

    // hide clears the slot and is each sheet's dismiss handler. Link actions call it before
    // onOpenLink, so the sheet is closed before the app leaves the page.
    val hide = { sheet = null }
    when (sheet) {
        // If the sheet slot says Update but updateState.update is null, nothing is drawn and the slot
        // keeps its value until it is changed.
        AboutSheet.Update -> updateState.update?.let { rel ->
            UpdateSheet(rel, versionName, beta, { hide(); onOpenLink(it) }, hide)
        }
        // The changelog sheet gets latest, which may be null, so it can show its empty-state line.
        AboutSheet.Changelog -> ChangelogSheet(
            updateState.latest, { hide(); onOpenLink("https://downloads.example/releases") }, hide,
        )
        // The diagnostics option sets the slot straight to Diagnostics without first clearing it,
        // so the feedback sheet is replaced by the diagnostics sheet.
        AboutSheet.Feedback -> FeedbackSheet(
            { hide(); onOpenLink(issueUrl) }, { sheet = AboutSheet.Diagnostics }, hide,
        )
        // The renderer lambda is passed through uncalled, so DiagnosticsSheet decides when it
        // runs.
        AboutSheet.Diagnostics -> DiagnosticsSheet(diagnostics, hide)
        null -> Unit
    }
}

/** Icon tile, app name, tagline and version line. */
@Composable
private fun Hero(versionName: String, build: String, beta: Boolean) {
    val c = MikaTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.mika_launcher_art),
            contentDescription = null,
            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(20.dp)),
        )
        Text(
            stringResource(R.string.app_name), modifier = Modifier.padding(top = 12.dp),
            color = c.ink, fontWeight = FontWeight.Bold, style = MikaType.title,
        )
        Text(
            AboutCopy.TAGLINE, modifier = Modifier.padding(top = 4.dp),
            color = c.ink2, textAlign = TextAlign.Center, style = MikaType.caption,
        )
        // The version row reads as version, then an optional Beta badge, then a dot separator and
        // the build label; the testTag pins the whole row.
        Row(
            modifier = Modifier.padding(top = 10.dp).testTag("about-version"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(AboutCopy.version(versionName), color = c.ink3, style = MikaType.hint)
            // The Beta badge appears only when the beta flag is set; the version and build texts
            // always show.
            if (beta) {
                Text(
                    "Beta", modifier = Modifier.background(c.accentSoft, RoundedCornerShape(7.dp))
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                    color = c.accent, fontWeight = FontWeight.SemiBold, style = MikaType.hint,
                )
            }
            Text("· ${AboutCopy.buildLabel(build)}", color = c.ink3, style = MikaType.hint)
        }
    }
}

/**
 * Draws the trailing part of the check row from a CheckValue. While spinner is set, only a spinner
 * shows. Otherwise an optional update dot is followed by optional text, shown in Link tone when
 * highlight is set and in Plain tone when it is not.
 */
@Composable
fun TrailingValue(v: AboutCopy.CheckValue) {
    if (v.spinner) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp).testTag("update-spinner"),
            color = MikaTheme.colors.accent, strokeWidth = 2.dp,
        )
        // Returning early means the spinner never appears together with the dot or the text.
        return
    }
    if (v.dot) UpdateDot()
    v.text?.let { RowValue(it, if (v.highlight) ValueTone.Link else ValueTone.Plain) }
}

/** The update-available dot. */
@Composable
fun UpdateDot(modifier: Modifier = Modifier) {
    // size is applied before background, so the CircleShape fills exactly 8dp; a caller's modifier
    // is applied first and can add position or padding.
    Box(
        modifier = modifier.size(8.dp).background(MikaTheme.colors.bad, CircleShape)
            .testTag("update-dot"),
    )
}

/** The small open-in-new mark on a link row. */
@Composable
private fun ExternalMark() {
    Icon(
        MikaIcons.external, null, Modifier.size(15.dp), tint = MikaTheme.colors.ink3,
    )
}

/**
 * Shared chrome for the about sheets: rounded-top container, scrollable column, a
 * title (+ optional subtitle) header, and a `*-sheet` testTag on the content column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AboutSheetFrame(
    title: String,
    sub: String?,
    tag: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = MikaTheme.colors
    // skipPartiallyExpanded makes every about sheet open fully expanded rather than stopping at
    // half height.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = state,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp), containerColor = c.surface,
    ) {
        // Padding for the navigation bar is applied inside the scroll, so the last item can scroll
        // clear of the system bar. The tag is set last, on the content column, not on the sheet.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .navigationBarsPadding().padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                .testTag(tag),
        ) {
            Text(title, color = c.ink, style = MikaType.title)
            if (sub != null) Text(sub, modifier = Modifier.padding(top = 2.dp), color = c.ink3, style = MikaType.caption)
            content()
        }
    }
}

/** The tinted, scrollable release-notes box shared by update + changelog sheets. */
@Composable
private fun NotesBox(notes: String) {
    val c = MikaTheme.colors
    // heightIn caps the box at 280dp, and its own verticalScroll lets long notes scroll inside the
    // box instead of stretching the sheet. Because padding comes after the scroll, the 12dp margin
    // scrolls along with the text.
    Box(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth().heightIn(max = 280.dp)
            .background(c.fill, RoundedCornerShape(12.dp))
            .verticalScroll(rememberScrollState()).padding(12.dp),
    ) { MarkdownText(notes, MikaType.caption.copy(color = c.ink2)) }
}

/** "发现新版本" — release notes, then download controls when the release has an
 * installer (else a button to its release page), and a 以后再说 dismiss line. */
@Composable
private fun UpdateSheet(
    release: ReleaseInfo,
    currentVersion: String,
    beta: Boolean,
    onOpenUrl: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    AboutSheetFrame(
        title = AboutCopy.updateTitle(release.version),
        sub = AboutCopy.updateSub(currentVersion, beta, release.date),
        tag = "update-sheet",
        onDismiss = onDismiss,
    ) {
        // Blank notes skip the box entirely, so no empty tinted panel is drawn.
        if (release.notes.isNotBlank()) NotesBox(release.notes)
        if (release.apkUrl != null) {
            // The release ships an installer: in-app download controls
            UpdateDownloadControls(release)
        } else {
            // No published installer → link out to the release page instead.
            MikaButton(
                AboutCopy.UPDATE_DOWNLOAD, { onOpenUrl(release.pageUrl) }, Modifier.fillMaxWidth().padding(top = 14.dp),
            )
        }
        // The dismiss line calls the same onDismiss as a swipe or scrim tap, which clears the
        // sheet slot.
        Text(
            AboutCopy.UPDATE_LATER, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onDismiss).padding(vertical = 10.dp), color = MikaTheme.colors.ink3,
            textAlign = TextAlign.Center, style = MikaType.caption,
        )
    }
}

/** "更新日志" — the newest release's notes (or an empty-state line) plus a button
 * that opens all releases. */
@Composable
private fun ChangelogSheet(latest: ReleaseInfo?, onOpenAll: () -> Unit, onDismiss: () -> Unit) {
    val c = MikaTheme.colors
    AboutSheetFrame(title = AboutCopy.CHANGELOG, sub = null, tag = "changelog-sheet", onDismiss = onDismiss) {
        if (latest == null) {
            Text(AboutCopy.CHANGELOG_EMPTY, modifier = Modifier.padding(top = 10.dp), color = c.ink3, style = MikaType.caption)
        } else {
            // The header joins the version and the optional date. Version "1.2.0" with no date
            // gives "1.2.0"; with a date d it gives "1.2.0 · d".
            val header = latest.version + (latest.date?.let { " · $it" } ?: "")
            Text(header, modifier = Modifier.padding(top = 10.dp), color = c.ink, style = MikaType.label)
            if (latest.notes.isNotBlank()) NotesBox(latest.notes)
        }
        // The all-releases button is drawn even when latest is null, so the empty state still has
        // a way out.
        MikaButton(
            AboutCopy.CHANGELOG_ALL, onOpenAll, Modifier.fillMaxWidth().padding(top = 14.dp), kind = ButtonKind.Tonal,
        )
    }
}

/**
 * The feedback sheet's two routes — the GitHub issue page and the diagnostics view —
 * each tagged `feedback-option`. They reuse the settings-row look ([ListRow]).
 */
@Composable
private fun FeedbackSheet(
    onGithub: () -> Unit,
    onDiagnostics: () -> Unit,
    onDismiss: () -> Unit,
) {
    AboutSheetFrame(
        AboutCopy.FEEDBACK, AboutCopy.FEEDBACK_SHEET_SUB, "feedback-sheet", onDismiss,
    ) {
        // This Column only adds spacing between the header and the two options.
        Column(modifier = Modifier.padding(top = 6.dp)) {
        FeedbackOption(MikaIcons.code, AboutCopy.FEEDBACK_GITHUB, AboutCopy.FEEDBACK_GITHUB_SUB, true, onGithub)
        FeedbackOption(
            MikaIcons.copy, AboutCopy.DIAGNOSTICS, AboutCopy.DIAGNOSTICS_SUB, false, onDiagnostics,
        )
    }
    }
}

/**
 * Wraps ListRow in a Box only to carry the testTag, since ListRow is called here without a
 * modifier. Both options share the tag feedback-option, so tests find them as a list of matching
 * nodes.
 */
@Composable
private fun FeedbackOption(
    icon: ImageVector,
    title: String,
    sub: String,
    highlight: Boolean,
    onClick: () -> Unit,
) {
    Box(modifier = Modifier.testTag("feedback-option")) {
        ListRow(
            icon = icon, title = title, subtitle = sub, highlight = highlight, onClick = onClick,
        )
    }
}
