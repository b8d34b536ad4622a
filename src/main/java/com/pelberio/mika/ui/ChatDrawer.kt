/*
 * Builds and shows the chat screen's side drawer. Plain functions turn stored conversation
 * summaries, the live conversation and other running tasks into running, pinned and recent rows
 * with calendar-based time labels. Composables draw those rows under a readiness header and
 * navigation entries, with a footer below. ChatWithDrawer owns the shared state: a revision
 * counter bumped by the change flow, the long-pressed row with its window bounds, a lift
 * animation, and the targets of the rename and delete dialogs. A long press sets the acting row,
 * which lifts and shows its menu; each menu action runs its effect first, then lowers the lift and
 * clears the row.
 */
package com.pelberio.mika.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.i18n.uiLocale
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.ui.components.DirectionalIcon
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaLogo
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.components.lazyListScrollbar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaMotion
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle as JavaTextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Applies only to the recent section, after running and pinned rows are taken out; pinned rows are
 * never capped. With 60 unpinned summaries, the first 50 show in the order they arrive.
 */
private const val MAX_RECENT = 50
/**
 * Upper bound only: the later fillMaxWidth fills up to this width and shrinks on narrower windows.
 */
private val DrawerWidth = 304.dp
/**
 * Only the end-side corners are rounded, since the start edge sits against the screen side.
 */
private val DrawerShape = RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp)
/**
 * Clips NavEntry and the running-section link so their click ripple follows the rounded corners.
 */
val NavShape = RoundedCornerShape(12.dp)
private val SectionText = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp)
private val ConversationTitle = TextStyle(fontSize = 14.5.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
private val ConversationTime = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp)
private val ConversationTag = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)

/** One row of the drawer's conversation list. */
data class DrawerConversation(
    val id: String?,
    val title: String,
    val subtitle: String,
    val running: Boolean,
    val current: Boolean,
    /** Whether tapping it may switch to it now. */
    val enabled: Boolean,
    val time: String,
    val pinned: Boolean,
    /** The host of the web page the conversation was started about. */
    val site: String?,
    val branch: Boolean,
)

/** The drawer's running, recent and pinned conversations. */
data class DrawerSections(
    val running: List<DrawerConversation>,
    val recent: List<DrawerConversation>,
    val pinned: List<DrawerConversation>,
)

/** The conversation on screen, as the drawer lists it. */
data class CurrentConversation(val id: String?, val running: Boolean, val title: String, val subtitle: String)

/**
 * Builds the drawer's running, recent and pinned sections from the stored summaries.
 * Running rows come first and are left out of the recent and pinned sections;
 * pinned rows are ordered newest pin first, recent rows are capped at [MAX_RECENT].
 */
fun drawerSections(
    all: List<ConversationSummary>,
    current: CurrentConversation,
    others: List<String>,
    otherTitle: (String) -> String?,
    canSwitch: Boolean,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): DrawerSections {
    // Lets running rows pick up time, pin, site and branch flags from their stored summary. A
    // running conversation with no summary gets an empty time and false flags. If ids repeat, the
    // last summary wins.
    val byId = all.associateBy { it.id }
    // Yields an empty string rather than null when no summary exists; ConversationRowContent then
    // draws no time.
    fun timeOf(id: String?) = byId[id]?.let { conversationTime(it.updatedAt, now, zone) }.orEmpty()
    fun isPinned(id: String?) = byId[id]?.pinnedAt != null
    // The current conversation, when running, is added first, so it tops the running section.
    val running = buildList {
        // A blank title falls back to the new-chat label. The current row is always enabled
        // because opening the conversation already shown only closes the drawer.
        if (current.running) add(DrawerConversation(
            current.id, current.title.ifBlank { tr(R.string.chat_new) }, current.subtitle,
            running = true, current = true, enabled = true, time = timeOf(current.id), pinned = isPinned(current.id),
            site = byId[current.id]?.page?.host, branch = byId[current.id]?.branchOf != null,
        ))
        // Removing the current id and repeats keeps row keys unique. For example, current "a" with
        // others ["a", "b", "b"] gives running rows a, then b.
        others.filter { it != current.id }.distinct().forEach { id ->
            val title = byId[id]?.title ?: otherTitle(id)
            add(DrawerConversation(
                id, title?.let { ChatCopy.plainTitle(it) }?.ifBlank { null } ?: tr(R.string.drawer_running_task), tr(R.string.drawer_running),
                running = true, current = false, enabled = canSwitch, time = timeOf(id), pinned = isPinned(id),
                site = byId[id]?.page?.host, branch = byId[id]?.branchOf != null,
            ))
        }
    }
    // Ids already shown as running are left out of recent and pinned, so no conversation is listed
    // twice. mapNotNull drops a null current id.
    val knownIds = running.mapNotNull { it.id }.toSet()
    val rest = all.filterNot { it.id in knownIds }
    // Recent and pinned rows carry no subtitle. A row counts as current only by id match, and it
    // stays tappable while switching is blocked, since tapping it changes nothing.
    fun entry(conversation: ConversationSummary) = DrawerConversation(
        conversation.id, ChatCopy.plainTitle(conversation.title), "", running = false,
        current = conversation.id == current.id, enabled = canSwitch || conversation.id == current.id,
        time = conversationTime(conversation.updatedAt, now, zone), pinned = conversation.pinnedAt != null,
        site = conversation.page?.host, branch = conversation.branchOf != null,
    )
    // Recent keeps the input order of all; the sequence stops filtering once 50 unpinned rows are
    // taken. Pinned is sorted by pin time, descending: pins at 100 and 300 list the 300 one first.
    return DrawerSections(
        running = running,
        recent = rest.asSequence().filter { it.pinnedAt == null }.take(MAX_RECENT).map(::entry).toList(),
        pinned = rest.filter { it.pinnedAt != null }.sortedByDescending { it.pinnedAt }.map(::entry),
    )
}

/**
 * Compares calendar days in the given zone, not elapsed hours, so 23:50 yesterday and 00:10 today
 * are one day apart.
 */
fun conversationTime(at: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val value = Instant.ofEpochMilli(at).atZone(zone)
    val compared = Instant.ofEpochMilli(now).atZone(zone)
    // Positive when at falls on an earlier day than now. Zero (same day) and negative (a future
    // timestamp) both show the clock time.
    val dayDelta = compared.toLocalDate().toEpochDay() - value.toLocalDate().toEpochDay()
    return when {
        // 24-hour time with two-digit minutes and an unpadded hour, e.g. 9:05 or 14:30.
        dayDelta <= 0L -> "%d:%02d".format(value.hour, value.minute)
        dayDelta == 1L -> tr(R.string.drawer_yesterday)
        // Two to six days back shows the short weekday name in the UI locale, e.g. a Monday entry
        // read on Thursday.
        dayDelta < 7L -> value.dayOfWeek.getDisplayName(JavaTextStyle.SHORT, uiLocale())
        // Seven or more days back shows month and day when the year matches, and adds the year
        // otherwise. Both the month number and the short month name are passed, so the string
        // resource can use either.
        value.year == compared.year -> tr(R.string.date_month_day, value.monthValue, value.month.getDisplayName(JavaTextStyle.SHORT, uiLocale()), value.dayOfMonth)
        else -> tr(R.string.date_year_month_day, value.year, value.monthValue, value.month.getDisplayName(JavaTextStyle.SHORT, uiLocale()), value.dayOfMonth)
    }
}

/** Hint text and ready flag: whether a task can start, then whether the phone is ready. */
fun readiness(check: Prerequisites.Check): Pair<String, Boolean> {
    // Order matters: a blocked task start is reported before an unready phone, and only one hint
    // is shown.
    return when {
        !check.canStartTask -> tr(R.string.chat_cannot_start) to false
        !check.phoneReady -> tr(R.string.drawer_phone_not_ready) to false
        else -> tr(R.string.all_ready) to true
    }
}

/**
 * Capsule lifecycle as plain values: expanded shows the text at full scale,
 * collapsed hides the text at zero scale.
 */
data class CapsuleMotion(val textVisible: Boolean, val containerScale: Float)

/**
 * Menu timings in milliseconds. MENU_IN_MS drives the row lift in ChatWithDrawer; 140 matches the
 * duration written directly in chatWithDrawerCloseMenu.
 */
const val MENU_IN_MS = 200
const val MENU_OUT_MS = 140
fun capsuleMotion(expanded: Boolean): CapsuleMotion {
    return if (expanded) CapsuleMotion(textVisible = true, containerScale = 1f)
    else CapsuleMotion(textVisible = false, containerScale = 0f)
}

/** Label and chip describing a feed's task scope. */
data class FeedScope(val label: String, val chip: String, val chipIsCurrentPage: Boolean)


/**
 * Draws the drawer column: a header with readiness, the navigation entries, a list weighted to
 * fill the remaining height, and a footer below it. It keeps no conversation state; data arrives
 * through sections and canSwitch, and every action goes out through a callback.
 */
@Composable
fun ChatDrawer(
  check: Prerequisites.Check,
  sections: DrawerSections,
  /** Whether the conversation shown may change now. */
  canSwitch: Boolean,
  onNew: () -> Unit,
  onPlans: () -> Unit,
  onMemory: () -> Unit,
  onBrowser: () -> Unit,
  onRunning: () -> Unit = {},
  onSettings: () -> Unit,
  onOpen: (DrawerConversation) -> Unit,
  onAbout: () -> Unit = {},
  /** Marks About with a dot when an update is out. */
  updateDot: Boolean = false,
  // Receives each conversation row together with its bounds.
  onBounds: (DrawerConversation, Rect) -> Unit = { _, _ -> },
) {
  val c = MikaTheme.colors
  // fillMaxWidth comes after widthIn(max), so the drawer takes the full width up to 304dp and no
  // more.
  val drawerWidth = Modifier
    .fillMaxHeight()
    .widthIn(max = DrawerWidth)
    .fillMaxWidth()
  // The clip comes before the background, so the shape also clips the content. Insets padding
  // follows the background, so the surface extends under the status and navigation bars while the
  // content stays clear of them.
  val drawerSurface = drawerWidth
    .clip(DrawerShape)
    .background(c.bg, DrawerShape)
    .windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.navigationBars))
    .testTag("drawer")
  // Recomputed from check on each recomposition; the label and the dot color below both come from
  // it.
  val (readinessLabel, readinessOk) = readiness(check)
  Column(
    drawerSurface,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // logo header with the app name and the readiness status below it
    Row(
      Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      MikaLogo(36.dp, radius = 10.dp)
      Column {
        Text("Mika", color = c.ink, style = MikaType.title)
        Row(
          horizontalArrangement = Arrangement.spacedBy(5.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The status dot uses the ok color when readiness passes and the solid warning color
          // otherwise.
          Box(
            Modifier
              .size(6.dp)
              .background(if (readinessOk) c.ok else c.warnSolid, CircleShape)
          )
          Text(
            readinessLabel,
            color = c.ink3,
            style = MikaType.hint,
            fontWeight = FontWeight.Medium,
          )
        }
      }
    }
    // nav entries
    Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
      // New chat is disabled while switching is blocked, in step with the rows' enabled flags. The
      // other entries stay enabled.
      NavEntry(MikaIcons.new, stringResource(R.string.chat_new), enabled = canSwitch, onClick = onNew)
      NavEntry(MikaIcons.clock, stringResource(R.string.drawer_plans), onClick = onPlans)
      NavEntry(
        MikaIcons.heart,
        stringResource(R.string.memory_and_skills),
        onClick = onMemory,
      )
      NavEntry(MikaIcons.globe, stringResource(R.string.drawer_browser), onClick = onBrowser)
    }
    // one scrollable list: running, pinned and recent conversations
    val listState = rememberLazyListState()
    // Scroll back to the top whenever the first section of the list changes.
    val resetKey =
      when {
        // These strings match the header item keys. The effect restarts only when the string
        // changes: running rows appearing above a pinned-first list jump back to the top, while
        // changes inside the same first section keep the scroll position.
        sections.running.isNotEmpty() -> "h-running"
        sections.pinned.isNotEmpty() -> "h-pinned"
        sections.recent.isNotEmpty() -> "h-recent"
        else -> "end"
      }
    LaunchedEffect(resetKey) { listState.scrollToItem(0) }
    LazyColumn(
      Modifier
        .fillMaxWidth()
        .weight(1f)
        .lazyListScrollbar(listState),
      state = listState,
    ) {
      // Sections appear in the order running, pinned, recent, and each header is emitted only when
      // its section has rows.
      if (sections.running.isNotEmpty()) {
        item(key = "h-running") { RunningLabel(onRunning) }
        // A per-section prefix keeps keys distinct across sections. Within a section,
        // drawerSections keeps ids unique.
        items(sections.running.size, key = { "r-${sections.running[it].id}" }) { i ->
          ConversationEntry(sections.running[i], onOpen, onBounds)
        }
      }
      if (sections.pinned.isNotEmpty()) {
        item(key = "h-pinned") { SectionLabel(stringResource(R.string.drawer_pinned_mark)) }
        // Adds the note only while the conversation may not change.
        if (!canSwitch) {
          item(key = "busy") { ChatDrawerBusyNoteItem(c)(this) }
        }
        items(sections.pinned.size, key = { "p-${sections.pinned[it].id}" }) { i ->
          ConversationEntry(sections.pinned[i], onOpen, onBounds)
        }
      }
      if (sections.recent.isNotEmpty()) {
        item(key = "h-recent") { SectionLabel(stringResource(R.string.drawer_recent)) }
        // The busy note sits under the first of the pinned or recent headers. The pinned-empty
        // check means the "busy" key is used at most once, which LazyColumn requires.
        if (sections.pinned.isEmpty() && !canSwitch) {
          item(key = "busy") { ChatDrawerBusyNoteItem(c)(this) }
        }
        items(sections.recent.size, key = { "c-${sections.recent[it].id}" }) { i ->
          ConversationEntry(sections.recent[i], onOpen, onBounds)
        }
      }
      // closing item of the list
      item(key = "end") { Spacer(Modifier.height(12.dp)) }
    }
    // footer: settings (left) and about (right)
    Row(
      Modifier
        .fillMaxWidth()
        .drawBehind {
          // The hairline is drawn at the footer's top edge before the padding, so it spans the
          // full width.
          drawLine(
            c.hair,
            Offset(0f, 0f),
            Offset(size.width, 0f),
            0.5.dp.toPx(),
          )
        }
        .padding(horizontal = 12.dp, vertical = 6.dp)
        .testTag("drawer-footer"),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      // Passing a plain Modifier replaces NavEntry's default fillMaxWidth, so both entries fit
      // side by side under SpaceBetween.
      NavEntry(MikaIcons.gear, stringResource(R.string.settings_title), Modifier, onClick = onSettings)
      NavEntry(MikaIcons.info, AboutCopy.TITLE, Modifier, showDot = updateDot, onClick = onAbout)
    }
  }
}


/**
 * Drawer 里的一条导航项——横向一行：icon + 单行文字，可选文字后的小红点。
 * 禁用时半透明且不可点击。
 */
@Composable
private fun NavEntry(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    showDot: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = MikaTheme.colors
    // The clip precedes clickable, so the ripple stays inside NavShape. The alpha after it fades
    // the icon and label of a disabled entry.
    Row(
        modifier = modifier
            .height(46.dp)
            .clip(NavShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(MikaSize.icon),
            tint = colors.ink2,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // softWrap off and one line keep the label within the fixed 46dp row height.
            Text(
                text = label,
                color = colors.ink,
                softWrap = false,
                maxLines = 1,
                style = MikaType.body,
            )
            if (showDot) UpdateDot()
        }
    }
}


/**
 * The running-section header carries a tappable link at the end that calls onClick; ChatWithDrawer
 * routes it to the screens page. The weighted Box takes the free width so the link hugs the end
 * padding, and Bottom alignment lines up the bottoms of both parts.
 */
@Composable
internal fun RunningLabel(onClick: () -> Unit) {
    val colors = MikaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 12.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            SectionLabel(stringResource(R.string.drawer_running))
        }
        Row(
            modifier = Modifier
                .clip(NavShape)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(start = 10.dp, top = 8.dp, end = 6.dp, bottom = 4.dp)
                .testTag("drawer-screens"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                imageVector = MikaIcons.screens,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.ink3,
            )
            Text(
                text = stringResource(R.string.drawer_screens),
                color = colors.ink2,
                style = MikaType.hint,
            )
            DirectionalIcon(
                imageVector = MikaIcons.chevron,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = colors.ink3,
            )
        }
    }
}

/**
 * The 24dp start inset lines headers up with row text: 12dp outer row margin plus 12dp inner
 * padding.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 14.dp, bottom = 6.dp),
        color = MikaTheme.colors.ink3,
        style = SectionText,
    )
}

/**
 * Shared by the current row's card surface and the clip, so the card and the ripple have the same
 * corners.
 */
private val RowShape = RoundedCornerShape(15.dp)
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConversationEntry(
    conversation: DrawerConversation,
    onClick: (DrawerConversation) -> Unit,
    onLongPress: (DrawerConversation, Rect) -> Unit
) {
    val colors = MikaTheme.colors
    // Only rows with an id get long-press actions, because every menu action works on an id.
    val hasActions = conversation.id != null
    val haptic = LocalHapticFeedback.current
    // Rect.Zero until the row is first placed, then replaced on every placement. The long press
    // reads it at that moment, so the menu gets the latest layout.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // Bounds are taken after the outer 12dp margin, so they match the visible card. The clip comes
    // after cardSurface, which keeps the click ripple inside RowShape.
    val rowModifier = Modifier
        .padding(horizontal = 12.dp, vertical = 0.dp)
        .fillMaxWidth()
        .onGloballyPositioned {
            // Window coordinates, so the rect stays valid for the menu drawn in ChatWithDrawer's
            // outer Box, outside the list.
            val position = it.positionInWindow()
            bounds = Rect(position, it.size.toSize())
        }
        .then(if (conversation.current) Modifier.cardSurface(colors, RowShape) else Modifier)
        .clip(RowShape)
    // Rows with an id also open the action menu on long press, anchored at the row's bounds.
    val clickModifier = if (hasActions) {
        val selectActionLabel = stringResource(R.string.drawer_actions)
        // combinedClickable stays enabled even for a disabled row, so its menu still opens on long
        // press. The tap is ignored inside onClick instead.
        Modifier.combinedClickable(
            onLongClickLabel = selectActionLabel,
            onLongClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongPress(conversation, bounds)
            },
            onClick = {
                if (conversation.enabled) onClick(conversation)
            }
        )
    } else {
        // Rows without an id only take taps, and only when the row is enabled.
        Modifier.clickable(enabled = conversation.enabled) { onClick(conversation) }
    }

    // Inner padding comes after the click modifier, so the whole padded card is tappable. Disabled
    // rows are drawn at 45% opacity.
    Column(
        modifier = rowModifier
            .then(clickModifier)
            .testTag("conversation-row")
            .alpha(if (conversation.enabled) 1f else 0.45f)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) { ConversationRowContent(conversation) }
}

// Draws a single conversation row with its title, badges, time and subtitle.
@Composable
fun ConversationRowContent(item: DrawerConversation) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The accent dot marks running rows, before any pin or branch icon.
            if (item.running) {
                Box(
                    Modifier
                        .size(7.dp)
                        .background(MikaTheme.colors.accent, CircleShape),
                )
            }
            // The pin and branch icons carry content descriptions, so screen readers announce
            // these states.
            if (item.pinned) {
                Icon(
                    imageVector = MikaIcons.pin,
                    contentDescription = stringResource(R.string.drawer_pinned_mark),
                    modifier = Modifier.size(14.dp).testTag("conversation-pin"),
                    tint = MikaTheme.colors.ink3,
                )
            }
            if (item.branch) {
                Icon(
                    imageVector = MikaIcons.route,
                    contentDescription = stringResource(R.string.chat_branch_origin),
                    modifier = Modifier.size(14.dp).testTag("conversation-branch"),
                    tint = MikaTheme.colors.ink3,
                )
            }
            // Without a site, the title fills the row and pushes the time to the end. With a site,
            // it takes only the width it needs, so the web tag sits right after it and the spacer
            // below pushes the time to the end.
            Text(
                text = item.title,
                modifier = Modifier.weight(1f, fill = item.site == null),
                color = MikaTheme.colors.ink,
                style = ConversationTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The tag shows fixed web text, not the host; the host appears as the subtitle
            // fallback.
            item.site?.let {
                Text(
                    text = PageAskCopy.WEB,
                    modifier = Modifier
                        .background(MikaTheme.colors.accentSoft, RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp)
                        .testTag("conversation-web"),
                    color = MikaTheme.colors.accent,
                    style = ConversationTag,
                    maxLines = 1,
                )
                Box(Modifier.weight(1f))
            }
            // An empty time, such as a running row with no stored summary, adds no time text and
            // no padding.
            if (item.time.isNotEmpty()) {
                Text(
                    text = item.time,
                    modifier = Modifier.padding(start = 5.dp).testTag("conversation-time"),
                    color = MikaTheme.colors.ink3,
                    style = ConversationTime,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
        // Falls back to the site when there is no subtitle.
        val subtitle = item.subtitle.ifEmpty { item.site.orEmpty() }
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = MikaTheme.colors.ink3,
                style = ConversationTime,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}



/**
 * Keying on title resets the field when another conversation's title arrives. The whole title
 * starts selected, so for "Trip" the range 0..4 is replaced by the first keystroke.
 */
@Composable
fun RenameConversationDialog(title: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    var value by remember(title) {
        mutableStateOf(TextFieldValue(title, TextRange(0, title.length)))
    }
    val focus = remember { FocusRequester() }
    // requestFocus can throw when the requester is not yet attached; runCatching turns that into
    // leaving the field unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Blank text such as "   " disables both Save and the Done key. Saving trims, so " Trip " is
    // saved as "Trip".
    val ok = value.text.isNotBlank()
    MikaDialog(
        title = { Text(stringResource(R.string.drawer_rename_title)) },
        onDismissRequest = onDismiss,
        text = {
            KeyboardDismissArea {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (ok) onSave(value.text.trim()) }),
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(value.text.trim()) },
                enabled = ok,
                modifier = Modifier.testTag("confirm-rename-conversation"),
            ) { Text(stringResource(R.string.appearance_model_rename_save)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}

@Composable
fun DeleteConversationDialog(
    title: String,
    impact: DeleteImpact,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Body lines: name, running-task warning, schedule count.
    val body = buildList {
        // The name line always comes first; the warning lines follow only when they apply.
        add(stringResource(R.string.drawer_delete_body, title))
        if (impact.runningTask) add(stringResource(R.string.drawer_delete_running))
        // Zero schedules adds no line; two passes 2 to the plural resource.
        if (impact.schedules > 0) add(trPlural(R.plurals.drawer_delete_schedules, impact.schedules))
    }.joinToString("\n")
    MikaDialog(
        title = { Text(stringResource(R.string.drawer_delete_title)) },
        onDismissRequest = onDismiss,
        text = { Text(body, modifier = Modifier.testTag("delete-conversation-body")) },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("confirm-delete-conversation"),
            ) { Text(stringResource(R.string.drawer_delete_confirm)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}

/**
 * Closes the drawer (snapping when motion is reduced, animating otherwise) and runs [then]
 * right away, without waiting for the drawer to finish closing.
 */
private fun chatWithDrawerCloseDrawer(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    drawerState: DrawerState,
    then: () -> Unit = {},
) {
    // The close runs later in scope's coroutine while then runs synchronously on the caller's
    // thread, so then's effect starts before the drawer moves.
    scope.launch {
        if (reduceMotion) {
            drawerState.snapTo(DrawerValue.Closed)
        } else {
            drawerState.close()
        }
    }
    then()
}

/** Snaps the drawer shut with no animation and runs [then], used when leaving the chat screen. */
private fun chatWithDrawerLeave(
    scope: CoroutineScope,
    drawerState: DrawerState,
    then: () -> Unit,
) {
    // Always snaps, even with full motion, so the drawer is already shut when this screen shows
    // again; reopenDrawer in ChatWithDrawer can open it again.
    scope.launch { drawerState.snapTo(DrawerValue.Closed) }
    then()
}

/**
 * Back press: when back should leave the app the task goes to the background, otherwise the
 * drawer is closed.
 */
private fun chatWithDrawerOnBack(
    backLeavesApp: Boolean,
    activity: Activity?,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    drawerState: DrawerState,
) {
    // moveTaskToBack(true) sends the whole task to the background without finishing the activity.
    // With a null activity nothing happens.
    if (backLeavesApp) {
        activity?.moveTaskToBack(true)
    } else {
        scope.launch {
            if (reduceMotion) {
                drawerState.snapTo(DrawerValue.Closed)
            } else {
                drawerState.close()
            }
        }
    }
}

/**
 * Runs [then] first, then drops the lifted row back to rest and clears the row whose
 * long-press menu is showing.
 */
private fun chatWithDrawerCloseMenu(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, Rect>?>,
    then: () -> Unit = {},
) {
    // The action runs before the lowering starts, so a dialog it opens appears while the row
    // settles.
    then()
    scope.launch {
        if (reduceMotion) {
            lift.snapTo(0f)
        } else {
            // Lowers over 140ms with deceleration; with reduced motion it snaps instead.
            lift.animateTo(0f, tween(durationMillis = 140, easing = MikaMotion.decelerate))
        }
        // acting is cleared only after lowering finishes. Until then the menu stays composed and
        // reads the falling lift value as its progress.
        acting.value = null
    }
}

/** Menu action: toggles the conversation's pinned flag. */
private fun chatWithDrawerOnPin(
    model: ChatViewModel,
    id: String,
    conversation: DrawerConversation,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, Rect>?>,
) {
    chatWithDrawerCloseMenu(scope, reduceMotion, lift, acting) {
        // Negates the pinned flag as the row was listed when the menu opened, not a fresh read
        // from the store.
        model.setPinned(id, !conversation.pinned)
    }
}

/** Menu action: opens the rename dialog for the conversation. */
private fun chatWithDrawerOnRename(
    conversation: DrawerConversation,
    renaming: MutableState<DrawerConversation?>,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, Rect>?>,
) {
    chatWithDrawerCloseMenu(scope, reduceMotion, lift, acting) {
        renaming.value = conversation
    }
}

/** Menu action: opens the delete dialog together with what deleting would remove. */
private fun chatWithDrawerOnDelete(
    conversation: DrawerConversation,
    model: ChatViewModel,
    id: String,
    deleting: MutableState<Pair<DrawerConversation, DeleteImpact>?>,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    acting: MutableState<Pair<DrawerConversation, Rect>?>,
) {
    chatWithDrawerCloseMenu(scope, reduceMotion, lift, acting) {
        // The impact is read once, now, and stored with the row; the dialog and its confirm both
        // use this snapshot.
        deleting.value = conversation to model.deleteImpact(id)
    }
}

/** Rename dialog save: closes the dialog and renames the conversation if it has an id. */
private fun chatWithDrawerOnRenameSave(
    conversation: DrawerConversation,
    renaming: MutableState<DrawerConversation?>,
    model: ChatViewModel,
    title: String,
) {
    // The dialog closes first. A row with a null id only closes the dialog.
    renaming.value = null
    conversation.id?.let { model.renameConversation(it, title) }
}

/** Delete dialog confirm: closes the dialog and deletes the conversation if it has an id. */
private fun chatWithDrawerOnDeleteConfirm(
    conversation: DrawerConversation,
    model: ChatViewModel,
    deleting: MutableState<Pair<DrawerConversation, DeleteImpact>?>,
) {
    // Clears the dialog before deleting. With a null id nothing is deleted.
    deleting.value = null
    conversation.id?.let { model.deleteConversation(it) }
}

/**
 * The chat with its drawer: the drawer lists the conversations (re-read on every store change and
 * whenever it opens) and leads to the other pages; a long press on a row opens its menu.
 */
@Composable
fun ChatWithDrawer(
    draftSource: ChatViewModel,
    ready: Prerequisites.Check,
    reduceMotion: Boolean,
    listConversations: () -> List<ConversationSummary>,
    conversationChanges: Flow<String>,
    titleOf: (String) -> String?,
    onOpenPlans: () -> Unit,
    onOpenMemory: () -> Unit,
    onOpenBrowser: () -> Unit,
    onOpenScreens: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    drawerUpdateDot: Boolean,
    reopenDrawer: Boolean,
    onDrawerReopened: () -> Unit,
    content: @Composable (openDrawer: () -> Unit) -> Unit,
) {
    val viewModel = draftSource
    val scope = rememberCoroutineScope()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // True in any state other than Closed. It gates the back handler and the list reads.
    val open = drawer.currentValue != DrawerValue.Closed
    // Coming back from a page opened from the drawer shows the drawer again.
    LaunchedEffect(reopenDrawer) {
        // Opens without animation, then reports back so the caller can clear the flag. The effect
        // re-runs only when the flag changes.
        if (reopenDrawer) {
            drawer.snapTo(DrawerValue.Open)
            onDrawerReopened()
        }
    }
    val listRevision = remember { mutableIntStateOf(0) }
    // The emitted string is ignored; each emission just bumps the revision, which drives the list
    // reads below. Collection restarts if a different flow instance is passed.
    LaunchedEffect(conversationChanges) { conversationChanges.collect { listRevision.intValue++ } }
    val uiState by viewModel.ui.collectAsState()
    val others by viewModel.otherRunning.collectAsState()
    val deletedIds by viewModel.deleted.collectAsState()
    // Non-null means a row's menu is showing, anchored at the stored bounds. The three states here
    // are reset by the menu and dialog helpers.
    val acting = remember { mutableStateOf<Pair<DrawerConversation, Rect>?>(null) }
    val renaming = remember { mutableStateOf<DrawerConversation?>(null) }
    val deleting = remember { mutableStateOf<Pair<DrawerConversation, DeleteImpact>?>(null) }
    // Lift progress of the long-pressed row: 0 at rest, 1 fully lifted.
    val lift = remember { Animatable(0f) }
    // Keyed on the acting row, so the lift runs again for each row that is set. A null value does
    // nothing here, because chatWithDrawerCloseMenu does the lowering.
    LaunchedEffect(acting.value) {
        if (acting.value != null) {
            if (reduceMotion) lift.snapTo(1f) else lift.animateTo(1f, tween(MENU_IN_MS, easing = MikaMotion.decelerate))
        }
    }
    // Null when the composition's context is not an Activity; the back helper then does nothing on
    // a leave-app press.
    val activity = LocalContext.current as? Activity
    // Back closes the open drawer; with the drawer shut it leaves the app.
    BackHandler(enabled = open) { chatWithDrawerOnBack(false, activity, scope, reduceMotion, drawer) }

    // The Box stacks the row menu above the drawer, which is what the window-coordinate bounds are
    // for.
    Box(Modifier.fillMaxSize()) {
        // With gestures off, swipes neither open nor close the drawer. It moves only through the
        // openDrawer callback, the reopen flag and the close helpers.
        ModalNavigationDrawer(
            drawerState = drawer,
            gesturesEnabled = false,
            drawerContent = {
                // Only read while the drawer is open; read again when the revision changes.
                val conversationList = remember(open, listRevision.intValue) {
                    // While the drawer is closed, the store is not read and the list is empty.
                    // remember runs one read per opening and one per revision bump.
                    if (open) listConversations() else emptyList()
                }
                val storedTitle = remember(open, listRevision.intValue, uiState.conversationId) {
                    // Also keyed on the conversation id, so switching conversations reads the new
                    // stored title.
                    if (open) uiState.conversationId?.let(titleOf) else null
                }
                val liveExchange = uiState.exchanges.lastOrNull()
                val busy = viewModel.busy()
                val subtitle = if (busy) ChatCopy.subtitle(liveExchange, liveExchange?.let(viewModel::livePlace)) else null
                val currentConversation = CurrentConversation(
                    id = uiState.conversationId,
                    running = busy,
                    title = storedTitle ?: ChatCopy.title(uiState.exchanges),
                    subtitle = subtitle?.first.orEmpty(),
                )
                val guarded = viewModel.canSwitch()
                // Conversations pending deletion are hidden from both lists.
                val sections = remember(conversationList, currentConversation, others, guarded, deletedIds) {
                    // Deleted ids are removed from both summaries and running ids before building.
                    // The clock is read only when a key changes, so a label like 9:05 does not
                    // roll over to Yesterday while the inputs stay the same.
                    drawerSections(conversationList.filterNot { it.id in deletedIds }, currentConversation,
                        others.filterNot { it in deletedIds }, viewModel::runningGoal, guarded, System.currentTimeMillis())
                }
                ChatDrawer(
                    check = ready,
                    sections = sections,
                    canSwitch = guarded,
                    onNew = { chatWithDrawerCloseDrawer(scope, reduceMotion, drawer) { viewModel.newConversation() } },
                    onPlans = { chatWithDrawerLeave(scope, drawer, onOpenPlans) },
                    onMemory = { chatWithDrawerLeave(scope, drawer, onOpenMemory) },
                    onBrowser = { chatWithDrawerLeave(scope, drawer, onOpenBrowser) },
                    onRunning = { chatWithDrawerLeave(scope, drawer, onOpenScreens) },
                    onSettings = { chatWithDrawerLeave(scope, drawer, onOpenSettings) },
                    onOpen = { item ->
                        chatWithDrawerCloseDrawer(scope, reduceMotion, drawer) {
                            // The decision runs synchronously in then, using the conversation id
                            // of the current recomposition.
                            val id = item.id
                            // A null id or the conversation already shown only closes the drawer.
                            if (id != null && id != uiState.conversationId) viewModel.openConversation(id)
                        }
                    },
                    onAbout = { chatWithDrawerLeave(scope, drawer, onOpenAbout) },
                    updateDot = drawerUpdateDot,
                    onBounds = { conversation, rect -> if (conversation.id != null) acting.value = conversation to rect },
                )
            },
        ) { ChatWithDrawerContent(content, scope, reduceMotion, drawer) }

        // The menu of the long-pressed row, above the drawer.
        acting.value?.let { (c, rect) ->
            val id = c.id ?: return@let
            // Every action gets the non-null id captured above. Dismiss only lowers the row and
            // clears it.
            ConversationMenu(
                item = c,
                bounds = rect,
                progress = { lift.value },
                onPin = { chatWithDrawerOnPin(viewModel, id, c, scope, reduceMotion, lift, acting) },
                onRename = { chatWithDrawerOnRename(c, renaming, scope, reduceMotion, lift, acting) },
                onDelete = { chatWithDrawerOnDelete(c, viewModel, id, deleting, scope, reduceMotion, lift, acting) },
                onDismiss = { chatWithDrawerCloseMenu(scope, reduceMotion, lift, acting) },
            )
        }
    }
    // The dialogs sit outside the Box. At most one of each shows, driven by its state holder.
    renaming.value?.let { c ->
        RenameConversationDialog(
            title = c.title,
            onSave = { title -> chatWithDrawerOnRenameSave(c, renaming, viewModel, title) },
            onDismiss = { renaming.value = null },
        )
    }
    // Confirming deletes with the impact read when delete was tapped.
    deleting.value?.let { (c, impact) ->
        DeleteConversationDialog(
            title = c.title,
            impact = impact,
            onConfirm = { chatWithDrawerOnDeleteConfirm(c, viewModel, deleting) },
            onDismiss = { deleting.value = null },
        )
    }
}
