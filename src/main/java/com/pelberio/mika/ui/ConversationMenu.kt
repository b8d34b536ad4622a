/*
 * Shows the long-press action menu for a conversation row: a full-screen scrim that dims the
 * screen, a lifted copy of the pressed row drawn where it was, and a card of actions beside it.
 * ConversationMenu builds the entries and passes them to LongPressMenu. LongPressMenu measures the
 * row and the card, turns the window-space row bounds and the safe-drawing insets into its own
 * coordinates, and asks placeMenu where each one goes vertically. progress is read only inside the
 * draw and layer blocks, so changing it redraws the scrim and rescales the row and card without
 * measuring again. A tap on the scrim, the back key and the accessibility dismiss action all call
 * onDismiss.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.popup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.components.glassBlurSupported
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

val MenuBlur = 14.dp

/** One action of a long-press menu; [color] defaults to the ink colour. */
data class MenuEntry(val text: String, val icon: ImageVector, val tag: String, val color: Color? = null, val onClick: () -> Unit)

/** Gap between the lifted row and its action menu. */
private val MenuGap = 8.dp

/** 菜单宽度；窄屏时 Layout 会收窄到屏内。 */
private val MenuWidth = 220.dp

/** [placeMenu] 的输出：行 y、菜单 y 与菜单是否在行上方。x 由 Layout 决定，不在此处。 */
internal data class MenuPlacement(val rowTop: Float, val menuTop: Float, val above: Boolean)

/**
 * 把被举起的行 [rowTop, rowTop + [rowHeight]] 与高 [menuHeight] 的菜单排进可用区间 [top, bottom]，
 * 行与菜单相隔 [gap]：
 *  - 先把行夹进区间；
 *  - 行下方放得下菜单时放在下方；
 *  - 否则上方放得下时放在上方；
 *  - 都放不下时整组（行 + 菜单）上推到贴底，但行顶不高于 [top]。
 */
internal fun placeMenu(
    rowTop: Float,
    rowHeight: Float,
    menuHeight: Float,
    gap: Float,
    top: Float,
    bottom: Float,
): MenuPlacement {
    /**
     * The upper limit is max(top, bottom - rowHeight), so a row taller than the interval still
     * gets a valid range instead of one with min above max. Example: top 0, bottom 800, row 60
     * high at 780 gives t = 740.
     */
    val t = rowTop.coerceIn(top, max(top, bottom - rowHeight))
    val below = t + rowHeight + gap
    /**
     * Continuing the example with a 150 menu and gap 8: below is 808 and 808 + 150 > 800, so the
     * menu does not fit underneath.
     */
    if (below + menuHeight <= bottom) return MenuPlacement(t, below, false)
    val above = t - gap - menuHeight
    /**
     * Here above is 740 - 8 - 150 = 582, which is at least 0, so the menu sits above the row with
     * its bottom 8 from the row.
     */
    if (above >= top) return MenuPlacement(t, above, true)
    /**
     * Neither side fits. Example: top 0, bottom 300, row 60 at 100, menu 250, gap 8 gives fit =
     * max(0, -18) = 0. The row sits at 0 and the menu at 68, and the menu still runs 18 past the
     * bottom.
     */
    val fit = max(top, bottom - menuHeight - gap - rowHeight)
    return MenuPlacement(fit, fit + rowHeight + gap, false)
}

/** 被举起的行随 progress 额外放大的比例。 */
private const val LiftScale = 0.03f

/**
 * Builds three entries. The first says pin or unpin depending on item.pinned, and only delete gets
 * its own colour (colors.bad); the others fall back to ink.
 */
@Composable
fun ConversationMenu(
    item: DrawerConversation,
    bounds: Rect,
    progress: () -> Float,
    onPin: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MikaTheme.colors
    val actions = stringResource(R.string.drawer_actions)
    val items = listOf(
        MenuEntry(stringResource(if (item.pinned) R.string.unpin else R.string.pin), MikaIcons.pin, "drawer-menu-pin", onClick = onPin),
        MenuEntry(stringResource(R.string.drawer_rename), MikaIcons.edit, "drawer-menu-rename", onClick = onRename),
        MenuEntry(stringResource(R.string.confirm_delete), MikaIcons.trash, "drawer-menu-delete", colors.bad, onDelete),
    )
    LongPressMenu(bounds, progress, actions, "drawer-menu", items, onDismiss) { LiftedRow(item) }
}

/**
 * 长按后的动作菜单：被举起的 [lifted] 内容加上 [entries] 组成的菜单卡片，背后是随 [progress] 渐显的遮罩。
 * 点遮罩或按返回键都会调用 [onDismiss]。
 * [alignEnd] 让菜单右缘贴行右缘，否则左缘贴行左缘；菜单总会被夹在屏内。
 */
@Composable
fun LongPressMenu(
    bounds: Rect,
    progress: () -> Float,
    pane: String,
    tag: String,
    entries: List<MenuEntry>,
    onDismiss: () -> Unit,
    alignEnd: Boolean = false,
    lifted: @Composable () -> Unit,
) {
    val colors = MikaTheme.colors
    val safe = WindowInsets.safeDrawing
    val view = LocalView.current
    val closeDrawer = stringResource(R.string.collapse)
    // 没有玻璃模糊时遮罩更深。
    val lift = colors.floatShadow.copy(alpha = if (glassBlurSupported) 0.16f else 0.32f)
    // While this menu is composed, the back key is taken over and only dismisses it.
    BackHandler(onBack = onDismiss)
    // The scrim alpha is lift.alpha scaled by progress. Taps that no child consumes reach
    // detectTapGestures, and the lifted row handles no clicks, so a tap on the row also dismisses.
    Layout(
        modifier = Modifier.fillMaxSize()
            .drawBehind { drawRect(color = lift.copy(alpha = lift.alpha * progress())) }
            .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) }
            // 给遮罩层提供窗格标题与无障碍关闭动作。
            .semantics {
                paneTitle = pane
                isTraversalGroup = true
                // Returning true reports the dismiss action as handled.
                dismiss(closeDrawer) { onDismiss(); true }
            }
            .testTag(tag),
        content = {
            lifted()
            MenuCard {
                // Dividers go only between entries, so n entries get n - 1 dividers.
                entries.forEachIndexed { i, it ->
                    if (i > 0) MenuDivider(colors.hair)
                    MenuItem(it.text, it.icon, it.tag, it.color ?: colors.ink, it.onClick)
                }
            }
        },
        measurePolicy = MeasurePolicy { measurables, constraints ->
            val W = constraints.maxWidth
            // The policy relies on exactly two children in content order: measurables[0] is the
            // lifted row and measurables[1] is the card.
            val H = constraints.maxHeight
            // The row is forced to the width of bounds, clamped to the layout width, and may be at
            // most half the layout height.
            val rowW = bounds.width.roundToInt().coerceIn(0, W)
            val row = measurables[0].measure(Constraints(rowW, rowW, 0, (H / 2).coerceAtLeast(0)))
            // The card is 220dp wide, or the full layout width when that is narrower.
            val menuW = min(MenuWidth.roundToPx(), W).coerceAtLeast(0)
            val menu = measurables[1].measure(Constraints(menuW, menuW, 0, H))
            layout(W, H) {
                // bounds are treated as window coordinates, so subtracting this Layout's window
                // position moves them into local space.
                val pos = coordinates?.positionInWindow() ?: Offset.Zero
                val density: Density = this@MeasurePolicy
                // 可用区间：安全区内部，换算到本 Layout 的坐标。
                val top = max(0f, safe.getTop(density) - pos.y)
                // Example: Layout at y 0, top inset 96, bottom inset 48, root height 2400, H 2400
                // gives top 96 and bottom 2352.
                val bottom = min(H.toFloat(), view.rootView.height - safe.getBottom(density) - pos.y)
                val place = placeMenu(bounds.top - pos.y, row.height.toFloat(), menu.height.toFloat(),
                    MenuGap.toPx(), top, bottom)
                val rowX = (bounds.left - pos.x).roundToInt()
                // Example with alignEnd: rowX 40, rowW 600, menuW 660 gives -20, which is clamped
                // to 0. The max(0, …) keeps the range valid when the card is wider than the
                // layout.
                val menuLeft = (if (alignEnd) rowX + rowW - menuW else rowX).coerceIn(0, max(0, W - menuW))
                row.placeWithLayer(rowX, place.rowTop.roundToInt()) {
                    // The row grows from 1.0 to 1.03 as progress goes from 0 to 1.
                    scaleX = LiftScale * progress() + 1f
                    scaleY = scaleX
                }
                menu.placeWithLayer(menuLeft, place.menuTop.roundToInt()) {
                    // The card fades in and grows from 92% to 100% of its size.
                    val f = progress()
                    alpha = f
                    scaleX = 0.92f + 0.08f * f
                    scaleY = scaleX
                    // The origin is the card corner nearest the row: the end side when alignEnd is
                    // set, and the bottom when the card sits above, so it grows away from the row.
                    transformOrigin = TransformOrigin(if (alignEnd) 1f else 0f, if (place.above) 1f else 0f)
                }
            }
        },
    )
}

/** 被举起的行：与抽屉行同形状的浮起副本。 */
@Composable
private fun LiftedRow(item: DrawerConversation) {
    val colors = MikaTheme.colors
    Box(
        Modifier
            .floatShadow(colors, NavShape)
            .background(colors.surface, NavShape)
            .clip(NavShape)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    ) { ConversationRowContent(item) }
}

/**
 * Clips before the background so the surface follows the card's rounded shape, and marks the
 * column as a popup for accessibility.
 */
@Composable
private fun MenuCard(content: @Composable () -> Unit) {
    val colors = MikaTheme.colors
    Column(
        Modifier
            .floatShadow(colors, MikaShapes.card)
            .clip(MikaShapes.card)
            .background(colors.surface)
            .border(0.5.dp, colors.edge, MikaShapes.card)
            .semantics { popup() },
    ) { content() }
}

@Composable
private fun MenuItem(label: String, icon: ImageVector, tag: String, color: Color, onClick: () -> Unit) {
    // The minimum height of 48dp keeps each action a full touch target whatever the text size.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .clickable(onClick = onClick, role = Role.Button)
            .testTag(tag)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all width left after the icon and is cut to one ellipsized line, so long
        // names never push the icon out.
        Text(label, Modifier.weight(1f), color, style = MikaType.body, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // The icon has no content description because the label beside it already names the
        // action.
        Icon(icon, null, Modifier.padding(start = 12.dp).size(MikaSize.icon), tint = color)
    }
}

@Composable
private fun MenuDivider(color: Color) {
    // A 0.5dp hairline that spans the card width.
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(color))
}
