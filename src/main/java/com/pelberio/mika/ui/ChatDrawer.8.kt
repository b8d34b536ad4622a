/*
 * Wraps the chat screen in a modal navigation drawer that lists conversations and offers entries
 * for plans, memory, space, search, settings and, in debug builds, the browser. Long-pressing a
 * conversation row stores it with its touch rectangle in acting, which shows a context menu
 * overlay. The menuLift progress animates that menu in and out and drives the blur on the drawer.
 * Menu choices either act through the view model or hand off to the rename or delete dialogs via
 * renaming and deleting. closeMenu fixes the order of steps: animate the lift back to zero, run
 * the follow-up, then clear acting.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.ui.components.glassBlurSupported
import com.pelberio.mika.ui.theme.MikaMotion
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * The conversations lambda is not called on every recomposition, only when the change counter or
 * the deleted state changes. Setting reopen to true snaps the drawer open and then calls
 * onReopened. When collapsed is true, no row is highlighted. content receives a callback that
 * opens the drawer.
 */
@Composable
fun ChatWithDrawer(
    vm: ChatViewModel,
    check: Prerequisites.Check,
    reduceMotion: Boolean,
    conversations: () -> List<ConversationSummary>,
    conversationChanges: Flow<String> = emptyFlow(),
    mapTitle: (String) -> String = { it },
    onPlans: () -> Unit,
    onMemory: () -> Unit,
    onBrowser: () -> Unit,
    onSpace: () -> Unit = {},
    onSettings: () -> Unit,
    onSearch: () -> Unit = {},
    collapsed: Boolean = false,
    reopen: Boolean = false,
    onReopened: () -> Unit = {},
    content: @Composable (openDrawer: () -> Unit) -> Unit,
) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // 需要时直接复原为打开的抽屉，随后通知调用方
    LaunchedEffect(reopen) {
        // The effect is keyed on reopen, so it runs only when the flag changes, and onReopened
        // fires only after the snap has finished.
        if (reopen) {
            drawerState.snapTo(DrawerValue.Open)
            onReopened()
        }
    }
    // ui.conversationId picks which row is shown as active.
    val ui by vm.ui.collectAsState()
    val busy by vm.otherRunning.collectAsState()

    // 返回键：抽屉打开时关闭抽屉，否则把任务退到后台
    val open = drawerState.targetValue == DrawerValue.Open || drawerState.isOpen
    // activity may be null, and in that case a back press with the drawer closed does nothing.
    val activity = findActivity(LocalContext.current)
    // The handler is always enabled, so it consumes every back press. The open check counts a
    // drawer that is still animating open, because its targetValue is already Open.
    BackHandler {
        if (open) {
            // With reduceMotion on, the drawer snaps shut instead of animating.
            scope.launch {
                if (!reduceMotion) drawerState.close() else drawerState.snapTo(DrawerValue.Closed)
            }
        } else activity?.moveTaskToBack(true)
    }

    // 会话变更 → 重建抽屉列表
    var changeRevision by remember { mutableIntStateOf(0) }
    // Each emitted string only bumps the counter and its value is ignored. The bump invalidates
    // the remembered rows so that conversations() runs again. Passing a new flow instance restarts
    // the collection.
    LaunchedEffect(conversationChanges) { conversationChanges.collect { changeRevision++ } }
    val deleted by vm.deleted.collectAsState()

    // 抽屉菜单状态：acting 行带按触点矩形，给动画定位用
    var acting by remember { mutableStateOf<Pair<DrawerConversation, Rect>?>(null) }
    // Lift progress runs from 0 (menu hidden) to 1 (fully raised). The menu's progress lambda and
    // the blur radius both read it.
    val menuLift = remember { Animatable(0f) }
    // This does nothing when acting becomes null, because closeMenu has already brought the lift
    // back to 0.
    LaunchedEffect(acting) {
        if (acting != null) {
            if (!reduceMotion) menuLift.animateTo(1f, tween(200, easing = MikaMotion.decelerate))
            else menuLift.snapTo(1f)
        }
    }
    var renaming by remember { mutableStateOf<DrawerConversation?>(null) }
    // The impact is kept together with the row so the dialog can confirm the exact impact that was
    // measured.
    var deleting by remember { mutableStateOf<Pair<DrawerConversation, DeleteImpact>?>(null) }

    // 收起菜单：浮起进度归零后执行后续动作并清除 acting
    fun closeMenu(after: () -> Unit = {}) {
        // acting is cleared last so the overlay stays composed while it animates out. The
        // follow-up action runs only once the lift reaches 0.
        scope.launch {
            if (!reduceMotion) menuLift.animateTo(0f, tween(200, easing = MikaMotion.accelerate))
            else menuLift.snapTo(0f)
            after()
            acting = null
        }
    }

    // 菜单展开时抽屉自身随菜单进度模糊，并清掉语义树，只留菜单可达。打开/关闭抽屉本身不模糊。
    val menuOpen = acting != null
    // The modifier is applied to the whole ModalNavigationDrawer, so the content area blurs along
    // with the sheet.
    val drawerModifier = if (menuOpen) {
        val blur = if (glassBlurSupported) {
            Modifier.graphicsLayer {
                // The layer block reads menuLift.value at draw time. For example, a 16 px blur at
                // a lift of 0.025 gives a radius of 0.4, so no effect is attached.
                val radius = menuBlur.toPx() * menuLift.value
                // 半径过小时不挂模糊
                renderEffect = if (radius >= 0.5f) BlurEffect(radius, radius, TileMode.Clamp) else null
            }
        } else Modifier
        // The drawer's semantics are cleared even when blur is unsupported.
        Modifier.then(blur).clearAndSetSemantics {}
    } else Modifier

    // The menu overlay is placed after the drawer inside this Box, so it is drawn on top of it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    ModalNavigationDrawer(
        modifier = drawerModifier,
        drawerState = drawerState,
        gesturesEnabled = true,
        scrimColor = MikaTheme.colors.floatShadow.copy(alpha = 0.28f),
        drawerContent = {
            val rows = remember(changeRevision, deleted) { conversations() }
            ModalDrawerSheet(
                drawerContainerColor = MikaTheme.colors.bg,
                drawerTonalElevation = 0.dp,
                drawerShape = RoundedCornerShape(0.dp),
                modifier = Modifier.width(284.dp),
            ) {
                Column(Modifier.fillMaxSize()) {
                    Spacer(Modifier.height(48.dp))

                    // 头像位于抽屉顶部
                    MikaAvatar(modifier = Modifier.padding(horizontal = 19.dp), bordered = false)

                    Spacer(Modifier.height(14.dp))

                    // 系统能力入口 — 点击即关闭抽屉
                    DrawerEntry(R.string.drawer_plans, dimmed = false) { scope.launch { drawerState.close() }; onPlans() }
                    DrawerEntry(R.string.drawer_memory, dimmed = false) { scope.launch { drawerState.close() }; onMemory() }
                    // The browser entry appears only in debug builds.
                    if (BuildConfig.DEBUG) DrawerEntry(R.string.drawer_browser, dimmed = false) {
                        scope.launch { drawerState.close() }; onBrowser()
                    }
                    DrawerEntry(R.string.drawer_space, dimmed = false) { scope.launch { drawerState.close() }; onSpace()
                    }


                    // 品牌宣言 — 斜体、弱化色、居中
                    Text(
                        text = stringResource(R.string.drawer_brand_mantra),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
                            color = MikaTheme.colors.ink3,
                        ),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp, horizontal = 28.dp),
                    )

                    // 会话列表 — 占据剩余空间
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // A row without an id falls back to an index key. For example, a row at
                        // index 3 gets "c3", and that key changes if the row moves. Rows without
                        // an id also ignore taps and long presses, because both handlers go
                        // through c.id?.let.
                        itemsIndexed(
                            items = rows,
                            key = { i, c -> c.id ?: "c$i" },
                        ) { i, c ->
                            ConversationListRow(
                                title = mapTitle(c.title),
                                items = emptyList(),
                                active = !collapsed && c.id == ui.conversationId,
                                countLabel = null,
                                onRowTap = {
                                    c.id?.let { vm.openConversation(it) }
                                    scope.launch { drawerState.close() }
                                },
                                onBadgeTap = {},
                                onLongPress = { rect -> c.id?.let { acting = c to rect } },
                            )
                        }
                    }

                    // 搜索 + 设置 入口 — 搜索在设置图标左侧
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 扁平方口触点
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .width(200.dp)
                                .semantics { this.role = Role.Button; this.contentDescription = "搜索" }
                                .pressDim(onClick = {
                                    scope.launch { drawerState.close() }
                                    onSearch()
                                }),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The visible label is hidden from accessibility by the parent's
                            // semantics, which supply their own description.
                            Text(
                                "搜索",
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                                    letterSpacing = 0.12.em,
                                    color = MikaTheme.colors.ink2,
                                ),
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                            )
                        }

                        // Settings closes the drawer the same way: it starts the close and calls
                        // onSettings at once.
                        IconButton(onClick = { scope.launch { drawerState.close() }; onSettings() }) {
                            Icon(
                                painterResource(R.drawable.ic_settings_20),
                                contentDescription = stringResource(R.string.open_settings),
                                tint = MikaTheme.colors.ink2, modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
            }
        },
    ) {
        // 交给内容区的打开抽屉回调
        content {
            // Opening snaps instead of animating when reduceMotion is on.
            scope.launch {
                if (!reduceMotion) drawerState.open() else drawerState.snapTo(DrawerValue.Open)
            }
        }
    }

    // 长按会话弹出的上下文菜单浮层
    acting?.let { (c, rect) ->
        val id = c.id ?: return@let
        // acting is set only for rows with a non-null id, so the early return guards rows that
        // cannot be acted on. Pin toggles using the pinned state captured at long-press time.
        // Delete with a message count of 0 happens immediately, while any other count opens the
        // confirmation dialog.
        ConversationMenu(
            convo = c,
            anchor = rect,
            progress = { menuLift.value },
            onPin = {
                closeMenu { vm.togglePin(id, c.pinned) }
            },
            onRename = { renaming = c; closeMenu() },
            onDelete = {
                val impact = vm.deleteImpact(id)
                if (impact.messageCount == 0) vm.deleteConversation(id, impact)
                else deleting = c to impact
                closeMenu()
            },
            onDismiss = { closeMenu() },
        )
    }
    }

    // renaming is set before closeMenu starts, so the dialog appears while the menu is still
    // animating out. It sits outside the Box, which means the drawer blur does not apply to it.
    renaming?.let { c ->
        RenameConversationDialog(
            title = c.title,
            onSave = { title ->
                c.id?.let { vm.renameConversation(it, title) }
                renaming = null
            },
            onDismiss = { renaming = null },
        )
    }
    // On confirm, the impact captured when the menu was tapped is passed to deleteConversation.
    // Both buttons clear deleting, which hides the dialog.
    deleting?.let { (c, impact) ->
        DeleteConversationDialog(
            title = c.title,
            impact = impact,
            onConfirm = { c.id?.let { vm.deleteConversation(it, impact) }; deleting = null },
            onDismiss = { deleting = null },
        )
    }
}
