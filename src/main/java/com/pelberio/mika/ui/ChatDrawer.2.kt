/*
 * Renders the chat screen's side drawer as one column: a header with the logo and a readiness dot
 * and label, fixed navigation entries, a scrollable list of conversation sections, and a footer
 * with settings and about. The caller supplies the sections, the readiness check and every click
 * callback, so the drawer keeps no state of its own beyond the list's scroll position. The list
 * jumps back to the top when its first section changes. Each conversation row passes its bounds to
 * onBounds.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.ui.components.MikaLogo
import com.pelberio.mika.ui.components.lazyListScrollbar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * This is an upper bound only, so in a narrower slot the drawer takes the full available width.
 */
private val DrawerWidth = 304.dp
/**
 * Only the end corners are rounded, the edge that faces the screen content.
 */
private val DrawerShape = RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp)

@Composable
fun ChatDrawer(
  check: Prerequisites.Check,
  sections: DrawerSections,
  busy: Boolean,
  onNew: () -> Unit,
  onPlans: () -> Unit,
  onMemory: () -> Unit,
  onBrowser: () -> Unit,
  onRunning: () -> Unit = {},
  onSettings: () -> Unit,
  onOpen: (DrawerConversation) -> Unit,
  onAbout: () -> Unit = {},
  aboutActive: Boolean = false,
  // Receives each conversation row together with its bounds.
  onBounds: (DrawerConversation, Rect) -> Unit = { _, _ -> },
) {
  val c = MikaTheme.colors
  // widthIn comes before fillMaxWidth, so the fill is capped: in a 400dp slot the drawer is 304dp
  // wide, and in a 280dp slot it is 280dp wide.
  val drawerWidth = Modifier
    .fillMaxHeight()
    .widthIn(max = DrawerWidth)
    .fillMaxWidth()
  // The insets padding follows the clip and background, so the background reaches under the status
  // and navigation bars while the content stays clear of them.
  val drawerSurface = drawerWidth
    .clip(DrawerShape)
    .background(c.bg, DrawerShape)
    .windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.navigationBars))
    .testTag("drawer")
  // The flag from readiness picks the dot colour below: ok when it is true, warnSolid otherwise.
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
      NavEntry(MikaIcons.new, stringResource(R.string.chat_new), null, busy, onClick = onNew)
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
        // The key names the header of the first non-empty section. For example, if running empties
        // while pinned still has rows, the key changes from "h-running" to "h-pinned". With all
        // sections empty it falls back to "end", the item that is always present.
        sections.running.isNotEmpty() -> "h-running"
        sections.pinned.isNotEmpty() -> "h-pinned"
        sections.recent.isNotEmpty() -> "h-recent"
        else -> "end"
      }
    // The effect also runs once on first composition. It restarts only when resetKey changes, not
    // when rows inside the first section change.
    LaunchedEffect(resetKey) { listState.scrollToItem(0) }
    // weight(1f) gives the list all the height left between the nav entries and the footer, which
    // keeps the footer at the bottom.
    LazyColumn(
      Modifier
        .fillMaxWidth()
        .weight(1f)
        .lazyListScrollbar(listState),
      state = listState,
    ) {
      if (sections.running.isNotEmpty()) {
        item(key = "h-running") { RunningHeader(onRunning) }
        // Each section adds its own prefix to the id (r-, p-, c-), so a conversation listed in two
        // sections still gets distinct keys.
        items(sections.running.size, key = { "r-${sections.running[it].id}" }) { i ->
          ConversationRow(sections.running[i], onOpen, onBounds)
        }
      }
      if (sections.pinned.isNotEmpty()) {
        item(key = "h-pinned") { PinnedHeader() }
        // The note keyed "busy" is added here only when busy is false. The recent section adds it
        // only when pinned is empty, so the key appears at most once, as LazyColumn keys must be
        // unique.
        if (busy) {} else {
          item(key = "busy") { BusyNote(c) }
        }
        items(sections.pinned.size, key = { "p-${sections.pinned[it].id}" }) { i ->
          ConversationRow(sections.pinned[i], onOpen, onBounds)
        }
      }
      if (sections.recent.isNotEmpty()) {
        item(key = "h-recent") { RecentHeader() }
        if (sections.pinned.isEmpty() && !busy) {
          item(key = "busy") { BusyNote(c) }
        }
        items(sections.recent.size, key = { "c-${sections.recent[it].id}" }) { i ->
          ConversationRow(sections.recent[i], onOpen, onBounds)
        }
      }
      // closing item of the list
      item(key = "end") { ListEnd() }
    }
    // footer: settings (left) and about (right)
    Row(
      Modifier
        .fillMaxWidth()
        .drawBehind {
          // drawBehind comes before padding, so this 0.5dp hairline spans the footer's full width
          // along its top edge, at y = 0.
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
      NavEntry(MikaIcons.gear, stringResource(R.string.settings_title), Modifier, onClick = onSettings)
      // Only the about entry takes an active flag, from aboutActive, while settings keeps the
      // default.
      NavEntry(MikaIcons.info, AboutCopy.TITLE, Modifier, active = aboutActive, onClick = onAbout)
    }
  }
}
