package com.pelberio.mika.ui.components

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** The page colour behind everything. */
@Composable
fun PageBackground(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(MikaTheme.colors.bg), content = content)
}

@Composable
fun TopBar(
    title: String,
    navIcon: ImageVector? = null,
    onNav: (() -> Unit)? = null,
    navDescription: String? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    subtitleColor: Color = Color.Unspecified,
    hasBadge: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val c = MikaTheme.colors
    Row(modifier.fillMaxWidth().statusBarsPadding().height(MikaSize.topBar).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (navIcon != null && onNav != null) {
            Box {
                BarIconButton(navIcon, navDescription.orEmpty(), onNav)
                if (hasBadge) Box(Modifier.align(Alignment.TopEnd).padding(10.dp).size(8.dp).clip(MikaShapes.pill).background(c.bad))
            }
        } else Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            Text(title, color = c.ink, style = MikaType.title.copy(fontSize = MikaType.label.fontSize), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, color = subtitleColor.takeOrElse(c.ink3), style = MikaType.hint, maxLines = 1)
        }
        Row(verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** A page with a back bar and a scrolling column of groups. */
@Composable
fun PageScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    SubPage(title, onBack, null, content)

@Composable
fun SubPage(title: String, onBack: () -> Unit, trailing: (@Composable () -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    PageBackground {
        Column(Modifier.fillMaxSize()) {
            TopBar(title, MikaIcons.back, onBack, androidx.compose.ui.res.stringResource(com.pelberio.mika.R.string.back)) { trailing?.invoke() }
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 24.dp), content = content)
        }
    }
}

/** A card telling the state of something: icon tile, title, detail, an optional action. */
@Composable
fun StateCard(
    icon: ImageVector,
    title: String,
    detail: String? = null,
    tone: TileTone,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    val c = MikaTheme.colors
    val (bg, fg) = tone.colors()
    GroupCard(modifier.padding(top = 8.dp)) {
        Row(Modifier.padding(16.dp), Arrangement.spacedBy(12.dp)) {
            Box(Modifier.size(36.dp).clip(MikaShapes.tile).background(bg), Alignment.Center) { Icon(icon, null, Modifier.size(20.dp), fg) }
            Column(Modifier.weight(1f), Arrangement.spacedBy(4.dp)) {
                Text(title, color = c.ink, style = MikaType.bodyStrong)
                if (detail != null) Text(detail, color = c.ink2, style = MikaType.caption)
                content?.invoke()
                action?.invoke()
            }
        }
    }
}

enum class StepState { Current, Done, Failed }

/** One step of a timeline: a dot on a vertical rail, then the step's content. */
@Composable
fun StepItem(
    state: StepState,
    first: Boolean = false,
    last: Boolean = false,
    modifier: Modifier = Modifier,
    verticalPadding: Dp = 12.dp,
    expanded: Boolean = false,
    marker: Dp = 9.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = MikaTheme.colors
    val dot = when (state) {
        StepState.Current -> c.accent
        StepState.Done -> c.ok
        StepState.Failed -> c.bad
    }
    Row(modifier.fillMaxWidth().heightIn(min = 24.dp)) {
        Box(Modifier.width(28.dp).fillMaxHeight()) {
            Column(Modifier.fillMaxHeight().align(Alignment.TopCenter), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.width(1.dp).height(verticalPadding).background(if (first) Color.Transparent else c.hair))
                Box(Modifier.size(marker).clip(MikaShapes.pill).background(if (expanded) dot else dot.copy(alpha = 0.7f)))
                if (!last) Box(Modifier.width(1.dp).weight(1f, fill = true).background(c.hair))
            }
        }
        Column(Modifier.weight(1f), content = content)
    }
}

/** A bottom sheet listing actions; tapping one runs it and closes the sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionSheet(title: String?, actions: List<SheetAction>, onDismiss: () -> Unit) {
    val c = MikaTheme.colors
    ModalBottomSheet(onDismiss, containerColor = c.surface) {
        Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
            if (title != null) Text(title, Modifier.padding(horizontal = 24.dp, vertical = 8.dp), c.ink3, style = MikaType.caption, maxLines = 2)
            actions.forEach { a ->
                Text(a.label, Modifier.fillMaxWidth().clickable { onDismiss(); a.onClick() }.padding(horizontal = 24.dp, vertical = 14.dp),
                    if (a.destructive) c.bad else c.ink, style = MikaType.body)
            }
        }
    }
}

private class KeyboardHits { var kept = false }
private val LocalKeyboardHits = staticCompositionLocalOf<KeyboardHits?> { null }

/** Taps inside [content] clear focus and hide the keyboard, except taps on [keepsKeyboard] nodes. */
@Composable
fun KeyboardDismissArea(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val hits = remember { KeyboardHits() }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    Box(modifier.pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
            val up = waitForUpOrCancellation(PointerEventPass.Final)
            if (up != null && !hits.kept) { focus.clearFocus(); keyboard?.hide() }
            hits.kept = false
        }
    }) { CompositionLocalProvider(LocalKeyboardHits provides hits, content = content) }
}

/** Marks a node whose taps keep the keyboard up inside a [KeyboardDismissArea]. */
fun Modifier.keepsKeyboard(): Modifier = composed {
    val hits = LocalKeyboardHits.current
    if (hits == null) Modifier else Modifier.pointerInput(hits) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            hits.kept = true
        }
    }
}

fun Modifier.cardSurface(colors: MikaColors, shape: Shape): Modifier =
    clip(shape).background(colors.surface, shape).border(0.5.dp, colors.edge, shape)

fun Modifier.floatShadow(colors: MikaColors, shape: Shape): Modifier =
    shadow(16.dp, shape, clip = false, ambientColor = colors.floatShadow, spotColor = colors.floatShadow)

/** Whether the platform can blur what lies behind a glass bar (RenderEffect, API 31). */
val glassBlurSupported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/** The content a glass bar floats over. */
class GlassBackdrop

fun Modifier.glassSource(backdrop: GlassBackdrop?): Modifier = this

/** A translucent bar with a light edge. */
@Composable
fun GlassBar(modifier: Modifier = Modifier, backdrop: GlassBackdrop?, shape: Shape, content: @Composable RowScope.() -> Unit) {
    val c = MikaTheme.colors
    Row(modifier.floatShadow(c, shape).clip(shape).background(c.glass, shape).border(0.5.dp, c.glassEdge, shape),
        verticalAlignment = Alignment.CenterVertically, content = content)
}
