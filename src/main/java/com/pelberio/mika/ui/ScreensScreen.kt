package com.pelberio.mika.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.capsule.previewFrames
import com.pelberio.mika.capsule.sameFrame
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext

/** 真虚拟屏（displayId >= 0）按 displayId 升序在前，其余保持原顺序排在后面。 */
fun orderedScreens(rows: List<ScreenRow>): List<ScreenRow> =
    rows.filter { it.displayId >= 0 }.sortedBy { it.displayId } + rows.filter { it.displayId < 0 }

/** 看一眼分屏：每条在跑做事各一份「这次做什么 / 在哪个屏 / 当前状态」。 */
@Composable
fun ScreensScreen(taskState: TaskCenterState, onBack: () -> Unit, onOpenConversation: (String) -> Unit) {
    val context = LocalContext.current
    val runs by taskState.runs.collectAsState()
    // 每条在跑做事的实时快照（state/displayId/webOpen/activities 任一变都重算一份）。
    var rows by remember { mutableStateOf(emptyList<ScreenRow>()) }
    // Keyed on runs: a new or finished run cancels the old collection and rebuilds the combined
    // flow from the current list.
    LaunchedEffect(runs) {
        // combine over an empty list emits nothing, so the old rows would stay on screen. Clear
        // them here and stop.
        if (runs.isEmpty()) { rows = emptyList(); return@LaunchedEffect }
        combine(runs.map { run ->
            combine(run.state, run.displayId, run.webOpen, run.activities) { s, d, w, activities -> ScreenRow(run.key, run.conversationId, run.goal, d, s, web = w, acted = activities.size) }
        }) { it.toList() }
            .collect { rows = it }
    }
    // 只关心真分屏：displayId 或 acted 任一变就重抓前台。
    val probeKey = remember(rows) { rows.filter { it.displayId >= 0 }.map { it.displayId to it.acted } }
    var foreground by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // Restarts only when the (displayId, acted) pairs change by equality. A change in state or web
    // alone does not re-query the shell.
    LaunchedEffect(probeKey) {
        foreground = foregroundOf(context, probeKey.map { it.first })
    }
    // foreground only holds displayId >= 0 entries, so rows off a virtual screen get null here.
    val ordered = orderedScreens(rows).map { it.copy(foreground = foreground[it.displayId]) }
    // Frames are looked up by key in the current runs. A run that has gone returns null and its
    // card shows no preview.
    val frames: (String) -> StateFlow<Bitmap?>? = { key -> runs.firstOrNull { it.key == key }?.frames }
    ScreensContent(ordered, onBack, onOpenConversation, frames)
}

/**
 * 各虚拟屏当前前台 app 的名字：查虚拟屏当前前台 task 的包名 → 应用名。
 * 没取到（无 shell / 那屏没 task / 查询出错）→ 该屏不出现在结果里。只调只读 shell。
 */
private suspend fun foregroundOf(context: Context, ids: List<Int>): Map<Int, String> {
    if (ids.isEmpty()) return emptyMap()
    // If PhoneServices cannot be reached, show no foreground names rather than failing the page.
    val hub = runCatching { PhoneServices.of(context).hub }.getOrNull() ?: return emptyMap()
    return withContext(Dispatchers.IO) {
        ids.mapNotNull { did ->
            val pkg = runCatching { hub.shell.value?.let { sh -> sh.topTaskId(did).takeIf { it >= 0 }?.let { tid -> sh.packageOfTask(tid) } } }.getOrNull()
            // 只有真查到前台包名才返回。
            pkg?.let { did to ConfirmationNotifier.appLabel(context, it) }
        }.toMap()
    }
}

@Composable
fun ScreensContent(rows: List<ScreenRow>, onBack: () -> Unit, onOpenConversation: (String) -> Unit, frames: (String) -> StateFlow<Bitmap?>? = { null }) {
    PageScaffold(ScreensCopy.TITLE, onBack) {
        if (rows.isEmpty()) {
            EmptyNote(ScreensCopy.EMPTY)
        } else {
            rows.forEach { row -> ScreenCard(row, frames(row.key), onOpenConversation) }
            FooterNote(ScreensCopy.NOTE)
        }
    }
}

@Composable
private fun ScreenCard(row: ScreenRow, flow: StateFlow<Bitmap?>?, onOpenConversation: (String) -> Unit) {
    val c = MikaTheme.colors
    // 实时预览开关：仅真虚拟屏或浏览器(web)的卡片才有。默认收起。
    val canPreview = row.displayId >= 0 || row.web
    // Keyed by row.key, so the open/closed toggle follows the run even when the order of rows
    // changes.
    var preview by rememberSaveable(row.key) { mutableStateOf(false) }
    GroupCard(Modifier.padding(top = 8.dp)) {
        ListRow(
            MikaIcons.screens, row.goal.oneLine(), ScreensCopy.place(row), onClick = { onOpenConversation(row.conversationId) },
        ) { RowValue(ScreensCopy.state(row.state)) }
        if (canPreview) {
            Text(
                if (preview) ScreensCopy.HIDE_PREVIEW else ScreensCopy.PREVIEW,
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp).clickable { preview = !preview }.testTag("screens-preview-${row.key}"),
                color = c.accent, fontSize = 13.sp,
            )
            // With no frame flow the toggle still shows, but opening it draws nothing.
            if (preview) flow?.let { LiveFrame(it) }
        }
    }
}

/**
 * 实时预览一条在跑做事的虚拟屏（在组合内收集，生命周期对齐组合）。
 *
 * - 输入 framesHot：某条任务的最新帧 Flow（[com.pelberio.mika.task.TaskRun.frames]）。
 * - 内部套 [previewFrames]，用 [sameFrame] 判定相同帧。
 * - 收到首帧前不显示任何内容。
 * - 点帧 → 全屏缩放。
 */
@Composable
private fun LiveFrame(framesHot: StateFlow<Bitmap?>) {
    // Remembered per flow, so the dedup pipeline is not rebuilt on every recomposition. Null
    // frames never reach previewFrames.
    val frames = remember(framesHot) { framesHot.filterNotNull().previewFrames { a, b -> sameFrame(a, b) } }
    // Until the first frame arrives, return with nothing drawn and no zoom state.
    val frame = frames.collectAsState(null).value ?: return
    var zoomed by remember { mutableStateOf(false) }
    Image(
        bitmap = frame.asImageBitmap(), contentDescription = stringResource(R.string.screens_zoom),
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp).height(260.dp)
            .clip(RoundedCornerShape(10.dp)).clickable { zoomed = true }.testTag("screens-zoom"),
        contentScale = ContentScale.Fit,
    )
    // The zoom dialog gets the latest frame, so it keeps updating while open.
    if (zoomed) FrameZoom(frame) { zoomed = false }
}

/** 全屏缩放看一帧虚拟屏（捏合缩放/拖动），点关闭。 */
@Composable
private fun FrameZoom(frame: Bitmap, onDismiss: () -> Unit) {
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    val tfState = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 6f)
        // Back at 1x the pan is dropped, so the image is centred again.
        offset = if (scale <= 1f) Offset.Zero else offset + pan
    }
    // Without this the platform caps the dialog width and the backdrop would not fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(MikaTheme.colors.bg.copy(alpha = 0.96f))
                .clickable { onDismiss() }.testTag("screens-zoom-dialog"),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = frame.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxWidth()
                    .transformable(state = tfState )
                    .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

// 多行安全：先把连续空白（含换行）压成一个空格，再 trim 掉首尾空格。
private fun String.oneLine(): String = replace(Regex("\\s+"), " ").trim()
