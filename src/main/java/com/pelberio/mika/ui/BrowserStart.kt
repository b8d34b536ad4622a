/*
 * Builds the browser start screen in Compose: a large search field, a four-column grid of
 * favourite sites and a card of recent items. BrowserStart holds the only screen state, a query
 * string and an editing flag, both kept with rememberSaveable; the child composables only draw and
 * report taps through callbacks. A non-blank query replaces the favourites and recent sections
 * with suggestions from StartPageModel. Pressing Go or picking a suggestion clears the query
 * before the caller's callback runs. Long-pressing a site or tapping the header action switches to
 * edit mode, which hides the search field and shows remove buttons on each cell.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.R
import com.pelberio.mika.browser.FavoriteSite
import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.browser.StartPageModel
import com.pelberio.mika.browser.Suggestion
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Each of these getters calls tr on every call and caches nothing, so each recomposition reads the
 * current translation.
 */
fun getBROWSER_SEARCH_HINT() = tr(R.string.browser_search_hint)
fun getBROWSER_ENGINE_NOTE() = tr(R.string.browser_engine_note)
fun getBROWSER_TYPING_NOTE() = tr(R.string.browser_typing_note)
fun getBROWSER_LOGIN_LEGEND() = tr(R.string.browser_login_legend)
fun getBROWSER_ADD_HINT() = tr(R.string.browser_add_hint)

/**
 * Cells per grid row; SiteGrid uses it for chunking, for the trailing spacers and for the even/odd
 * index of each cell.
 */
private const val COLUMNS = 4

/** BrowserStart 是浏览器的首页：大搜索框 + 收藏网格 + 最近访问卡片。
 *
 * 输入非空白文字时整页切换为建议列表；清空后回到首页。
 *
 * @param onRemoveSite 编辑模式下点 ✕ 移除收藏。
 * @param onAddHint 点网格末尾的添加格时调用。
 * @param now 当前时间戳，默认取 System.currentTimeMillis()。
 */
@Composable
fun BrowserStart(
    sites: List<FavoriteSite>,
    recent: List<RecentItem>,
    face: (host: String) -> SiteFace,
    onBack: () -> Unit,
    onSubmit: (text: String) -> Unit,
    onOpenUrl: (url: String) -> Unit,
    onOpenSite: (FavoriteSite) -> Unit,
    onRemoveSite: (FavoriteSite) -> Unit,
    onAddHint: () -> Unit,
    onClearRecent: () -> Unit,
    now: Long = System.currentTimeMillis(),
) {
    val c = MikaTheme.colors
    // Kept with rememberSaveable so typed text survives the activity being recreated; clearing it
    // to "" is what returns the screen to the start layout.
    var query by rememberSaveable { mutableStateOf("") }
    // Also saved, so a rotation during edit mode stays in edit mode.
    var editing by rememberSaveable { mutableStateOf(false) }
    // This uses isNotEmpty while the layout below uses isBlank, so whitespace-only input still
    // shows the start page but keeps the back handler active, and back then clears it.
    val suggesting = query.isNotEmpty()
    // 返回键先退出编辑模式，再清空输入。
    BackHandler(enabled = editing || suggesting) {
        // When neither flag is set the handler is disabled, so back presses go to whatever handler
        // sits beneath this screen.
        if (editing) editing = false else query = ""
    }
    Column(Modifier.fillMaxSize()) {
        // In edit mode the bar offers only a Done action and no back arrow; tapping Done just
        // clears editing.
        if (editing) TopBar(
            tr(R.string.browser_edit_favorites), actions = {
                Text(
                    tr(R.string.done),
                    Modifier
                        .clip(MikaShapes.pill)
                        .clickable(role = Role.Button) { editing = false }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    c.accent,
                    style = MikaType.bodyStrong,
                )
            },
        ) else TopBar(tr(R.string.drawer_browser), MikaIcons.back, onBack, tr(R.string.back))
        // weight(1f) gives the scrolling column all height left under the TopBar. The
        // navigation-bar inset is applied after verticalScroll, so it pads the scrolled content
        // and the last item can scroll clear of the system bar.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = MikaSpace.page),
            Arrangement.Top,
            Alignment.Start,
        ) {
            when {
                editing -> {
                    SectionHeader(tr(R.string.browser_tap_x))
                    // With onAdd = null no add cell is appended, and the open and long-press
                    // callbacks are no-ops, so a cell can only be removed through its ✕ button.
                    SiteGrid(sites, face, editing = true, {}, onRemoveSite, {}, onAdd = null)
                    Legend(tr(R.string.browser_long_press), ok = false)
                }
                else -> {
                    Spacer(Modifier.height(MikaSpace.s20))
                    BigSearchField(
                        query,
                        onChange = { query = it },
                        onSubmit = {
                            if (query.isNotBlank()) {
                                // The text is copied before the query is cleared, because query is
                                // a state delegate and would read "" after the reset; the caller
                                // therefore gets the submitted text with the field already empty.
                                val text = query
                                query = ""
                                onSubmit(text)
                            }
                        },
                    )
                    if (query.isBlank()) {
                        Caption(getBROWSER_ENGINE_NOTE())
                        // The Edit action appears only when there are sites; with an empty list
                        // there are no cells to long-press either, so edit mode cannot be entered.
                        SectionHeader(
                            tr(R.string.browser_favorites),
                            tr(R.string.browser_edit).takeIf { sites.isNotEmpty() },
                            onClick = { editing = true },
                        )
                        // A long press on any site cell turns on editing; the add cell at the
                        // grid's end calls onAddHint.
                        SiteGrid(sites, face, editing = false, onOpenSite, {}, onLongPress = { editing = true }, onAddHint)
                        // The legend appears only when at least one favourite has loggedIn set,
                        // matching the badge drawn in SiteCell.
                        if (sites.any { it.loggedIn }) Legend(getBROWSER_LOGIN_LEGEND(), ok = true)
                        SectionHeader(
                            tr(R.string.browser_recent_source),
                            tr(R.string.clear).takeIf { recent.isNotEmpty() },
                            onClick = onClearRecent,
                        )
                        RecentCard(recent, face, now, onOpenUrl)
                    } else {
                        // Keyed on query and recent, so suggestions are recomputed only when
                        // either changes, not on every recomposition.
                        val suggestions = remember(query, recent) { StartPageModel.suggestions(query, recent) }
                        // Picking a suggestion clears the query first, so the screen is back in
                        // its start layout when onOpenUrl runs.
                        SuggestionCard(
                            suggestions, face,
                            onPick = {
                                query = ""
                                onOpenUrl(it.url)
                            },
                        )
                        Caption(getBROWSER_TYPING_NOTE())
                    }
                }
            }
            // Bottom spacing is added in both modes, after the branch.
            Spacer(Modifier.height(MikaSpace.s24))
        }
    }
}

/** 大搜索框：胶囊 + 大字号；聚焦时加强调色描边，有输入时显示清空钮。 */
@Composable
private fun BigSearchField(
    query: String,
    onChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val c = MikaTheme.colors
    // Held with plain remember, so the focus flag resets when this field leaves composition; it
    // only controls the accent border.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .keepsKeyboard()
            .cardSurface(c, MikaShapes.pill)
            .then(if (focused) Modifier.border(1.5.dp, c.accent, MikaShapes.pill) else Modifier)
            .padding(start = 18.dp, end = 8.dp),
        Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
    ) {
        Icon(MikaIcons.search, null, Modifier.size(20.dp), c.ink3)
        Box(Modifier.weight(1f), Alignment.CenterStart) {
            // The hint is drawn first in the same Box, so the text field sits on top of it; the
            // hint disappears as soon as any character is typed.
            if (query.isEmpty()) Text(getBROWSER_SEARCH_HINT(), color = c.ink3, style = BigText, maxLines = 1)
            BasicTextField(
                query, onChange,
                Modifier
                    .fillMaxWidth()
                    .testTag("browser-search")
                    .onFocusChanged { focused = it.isFocused },
                textStyle = BigText.copy(color = c.ink),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { onSubmit() }),
                singleLine = true,
                cursorBrush = SolidColor(c.accent),
            )
        }
        // The clear button exists only while there is text; tapping it sends "" through onChange,
        // which returns BrowserStart to its start layout.
        if (query.isNotEmpty()) Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClickLabel = tr(R.string.browser_clear_input)) {
                    onChange("")
                },
            Alignment.Center,
        ) { Icon(MikaIcons.close, tr(R.string.browser_clear_input), Modifier.size(16.dp), c.ink3) }
    }
}

@Composable
private fun Caption(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(top = 8.dp),
        MikaTheme.colors.ink3,
        textAlign = TextAlign.Center,
        style = MikaType.hint,
    )
}

/** section 标题靠左；编辑/清空这样的动作放到右侧。 */
@Composable
private fun SectionHeader(title: String, actionLabel: String? = null, onClick: () -> Unit = {}) {
    val c = MikaTheme.colors
    // The title takes weight(1f), which pushes the optional action label to the right edge.
    Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp), Arrangement.Start, Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), c.ink3, style = MikaType.label)
        // With a null label no action is drawn and onClick can never fire; BrowserStart passes
        // null through takeIf when a list is empty.
        if (actionLabel != null) Text(
            actionLabel,
            Modifier
                .clip(MikaShapes.pill)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 6.dp, vertical = 2.dp),
            c.accent,
            style = MikaType.label,
        )
    }
}

@Composable
private fun Legend(text: String, ok: Boolean) {
    val c = MikaTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(top = 14.dp),
        Arrangement.spacedBy(6.dp),
        Alignment.CenterVertically,
    ) {
        // The status dot is drawn only when ok is true; edit mode passes false and shows the text
        // alone.
        if (ok) Box(Modifier.size(9.dp).background(c.ok, CircleShape))
        Text(text, color = c.ink3, style = MikaType.hint)
    }
}

/** 每行 4 个收藏格；点图标打开该站、长按进入编辑。
 * 添加入口作为网格末尾的一格。 */
@Composable
private fun SiteGrid(
    sites: List<FavoriteSite>,
    face: (host: String) -> SiteFace,
    editing: Boolean,
    onOpen: (FavoriteSite) -> Unit,
    onRemove: (FavoriteSite) -> Unit,
    onLongPress: () -> Unit,
    onAdd: (() -> Unit)?,
) {
    // A single null entry is appended to stand for the add cell, and only when onAdd is non-null,
    // so the onAdd!! below is reached only when onAdd has a value.
    val entries: List<FavoriteSite?> = sites + (if (onAdd != null) listOf<FavoriteSite?>(null) else emptyList())
    Column(Modifier.fillMaxWidth().testTag("browser-sites"), Arrangement.spacedBy(16.dp), Alignment.Start) {
        // Example: 5 sites plus the add cell give 6 entries, chunked into rows of 4 and 2.
        entries.chunked(COLUMNS).forEachIndexed { row, rowEntries ->
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                rowEntries.forEachIndexed { col, site ->
                    Box(Modifier.weight(1f), Alignment.TopCenter) {
                        if (site == null) {
                            AddCell(onAdd!!)
                        } else {
                            // The index row*COLUMNS+col sets the wiggle direction. Because COLUMNS
                            // is even, neighbours in a row alternate direction while cells in the
                            // same column share it: index 0 and index 4 both rotate the same way.
                            SiteCell(
                                site, face(site.host), editing, even = (row * COLUMNS + col) % 2 == 0,
                                onOpen = { onOpen(site) }, onRemove = { onRemove(site) },
                                onLongPress = onLongPress,
                            )
                        }
                    }
                }
                // The short last row gets empty weighted spacers, so in the 2-cell row above each
                // cell still takes a quarter of the width instead of stretching. The count is
                // never negative because chunked never makes a row longer than COLUMNS.
                repeat(COLUMNS - rowEntries.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SiteCell(
    site: FavoriteSite,
    face: SiteFace,
    editing: Boolean,
    even: Boolean,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
    onLongPress: () -> Unit,
) {
    val c = MikaTheme.colors
    val reduceMotion = MikaTheme.reduceMotion
    // 编辑模式下 ±1.5° 往返摇晃，奇偶格反相；减少动效时保持静止。
    val shake = if (editing && !reduceMotion) {
        // The angle runs from -1.5° to 1.5° in 250 ms and then back, so one full swing takes 500
        // ms; the transition exists only while editing with motion enabled.
        val phase by rememberInfiniteTransition(label = "wiggle").animateFloat(
            -WIGGLE_DEG, WIGGLE_DEG,
            infiniteRepeatable(tween(WIGGLE_MS), RepeatMode.Reverse),
            label = "wiggle-angle",
        )
        phase
    } else 0f
    Column(
        Modifier
            .graphicsLayer { rotationZ = if (even) shake else -shake }
            .clip(RoundedCornerShape(12.dp))
            .combinedClickable(
                onClickLabel = if (editing) null else tr(R.string.browser_open_site, face.name),
                onLongClickLabel = if (editing) null else tr(R.string.browser_edit_favorites),
                onLongClick = { if (!editing) onLongPress() },
            ) { if (!editing) onOpen() }
            .padding(horizontal = 2.dp, vertical = 4.dp),
        Arrangement.spacedBy(7.dp),
        Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            SiteTile(face, TileSize, TileShape, InitialLarge)
            // The badge is a 15 dp circle in the background colour, padded 2.5 dp on each side
            // around a status-colour dot, which leaves a 10 dp dot. The 3 dp offset pushes it past
            // the tile's bottom-end corner.
            if (site.loggedIn) Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .offset(LoginBadgeOffset, LoginBadgeOffset)
                    .size(LoginBadgeSize)
                    .background(c.bg, CircleShape)
                    .padding(LoginBadgeRing)
                    .background(c.ok, CircleShape)
                    .testTag("browser-site-logged-in"),
            )
            // The 22 dp remove button is shifted 6 dp up and left, so it hangs over the top-left
            // corner of the 54 dp tile.
            if (editing) Box(
                Modifier
                    .align(Alignment.TopStart)
                    .offset((-RemoveInset), (-RemoveInset))
                    .size(RemoveButton)
                    .clip(CircleShape)
                    .background(c.ink2)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = tr(R.string.browser_remove_site, face.name),
                    ) { onRemove() }
                    .testTag("browser-site-remove"),
                Alignment.Center,
            ) { Icon(MikaIcons.close, tr(R.string.browser_remove_site, face.name), Modifier.size(11.dp), c.bg) }
        }
        Text(
            face.name,
            color = c.ink2,
            style = MikaType.hint,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** 与站点格同尺寸的「添加」格。 */
@Composable
private fun AddCell(onAdd: () -> Unit) {
    val c = MikaTheme.colors
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClickLabel = tr(R.string.browser_add_favorite), onClick = onAdd)
            .padding(horizontal = 2.dp, vertical = 4.dp),
        Arrangement.spacedBy(7.dp),
        Alignment.CenterHorizontally,
    ) {
        // Uses the same size and shape as SiteTile and the same padding and spacing as SiteCell,
        // so the add cell lines up with the site cells in its row.
        Box(Modifier.size(TileSize).cardSurface(c, TileShape), Alignment.Center) {
            Icon(MikaIcons.plus, null, Modifier.size(24.dp), c.ink3)
        }
        Text(tr(R.string.add), color = c.ink2, style = MikaType.hint, maxLines = 1)
    }
}

@Composable
private fun RecentCard(
    recent: List<RecentItem>,
    face: (host: String) -> SiteFace,
    now: Long,
    onOpen: (url: String) -> Unit,
) {
    val c = MikaTheme.colors
    GroupCard {
        // For an empty list only this message is shown, and the loop below draws nothing.
        if (recent.isEmpty()) Text(
            tr(R.string.browser_no_recent),
            Modifier.fillMaxWidth().padding(16.dp),
            c.ink3,
            style = MikaType.body,
        )
        recent.forEachIndexed { i, item ->
            if (i > 0) Hairline(inset = 56.dp)
            SmallRow(
                item.title, item.subtitle, onClick = { onOpen(item.url) },
                leading = { RecentLeading(item, face) },
                trailing = { RecentTrailing(item, now, c) },
            )
        }
    }
}

/** 输入时的建议列表；列表为空时不显示。 */
@Composable
private fun SuggestionCard(list: List<Suggestion>, face: (host: String) -> SiteFace, onPick: (Suggestion) -> Unit) {
    // Returns before drawing the card, so no empty card appears when nothing matches.
    if (list.isEmpty()) return
    GroupCard(modifier = Modifier.padding(top = 8.dp).testTag("browser-suggestions")) {
        list.forEachIndexed { i, suggestion ->
            if (i > 0) Hairline(inset = 56.dp)
            SmallRow(
                suggestion.title, suggestion.subtitle,
                onClick = { onPick(suggestion) }, leading = { SuggestionLeading(suggestion, face) },
            )
        }
    }
}

/** 卡片里一行：前导槽 + 标题/副标题 + 右槽，最小高度 56dp。 */
@Composable
private fun SmallRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    val c = MikaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = RowHeight)
            .padding(horizontal = 16.dp),
        Arrangement.spacedBy(12.dp),
        Alignment.CenterVertically,
    ) {
        leading()
        Column(Modifier.weight(1f).padding(vertical = 9.dp), Arrangement.Top, Alignment.Start) {
            Text(title, color = c.ink, style = MikaType.body, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // An empty subtitle is left out rather than drawn blank; the row then relies on its 56
            // dp minimum height.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    Modifier.padding(top = 2.dp),
                    c.ink3,
                    style = MikaType.caption,
                    maxLines = 1,
                )
            }
        }
        trailing()
    }
}

@Composable
internal fun SearchMini(icon: ImageVector = MikaIcons.search) {
    val c = MikaTheme.colors
    Box(Modifier.size(28.dp).background(c.neutralSoft, MiniShape), Alignment.Center) {
        Icon(icon, null, Modifier.size(16.dp), c.ink2)
    }
}

/**
 * The search field's text style: body with the font size set to 16 sp, used for both the hint and
 * the typed text.
 */
private val BigText = MikaType.body.copy(fontSize = 16.sp)
private val TileShape = RoundedCornerShape(16.dp)
private val InitialLarge = MikaType.title.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold)
private val TileSize = 54.dp
private val RemoveButton = 22.dp
private val RemoveInset = 6.dp
/** 已登录角标：底色圆环包着的状态色圆点。 */
private val LoginBadgeSize = 15.dp
/**
 * Padding between the badge's outer ring and its inner dot; together with the 15 dp size this
 * gives the 10 dp dot.
 */
private val LoginBadgeRing = 2.5.dp
private val LoginBadgeOffset = 3.dp
/**
 * Peak wiggle angle in degrees on each side of upright.
 */
private const val WIGGLE_DEG = 1.5f
/**
 * Duration of one direction of the wiggle; RepeatMode.Reverse doubles it for a full cycle.
 */
private const val WIGGLE_MS = 250
private val RowHeight = 56.dp
