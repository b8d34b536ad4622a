package com.pelberio.mika.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

enum class TileTone { Neutral, Accent, Ok, Warn, Bad }
enum class ValueTone { Plain, Link, Ok, Warn, Bad }

/** (background, foreground) of a tone; pills and tags of the same name share it. */
@Composable
internal fun TileTone.colors(): Pair<Color, Color> = MikaTheme.colors.let { c ->
    when (this) {
        TileTone.Neutral -> c.neutralSoft to c.ink2
        TileTone.Accent -> c.accentSoft to c.accent
        TileTone.Ok -> c.okSoft to c.ok
        TileTone.Warn -> c.warnSoft to c.warn
        TileTone.Bad -> c.badSoft to c.bad
    }
}

/** A white rounded card holding rows. */
@Composable
fun GroupCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().clip(MikaShapes.card).background(MikaTheme.colors.surface), content = content)
}

@Composable
fun MikaCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    GroupCard(modifier) { Column(Modifier.padding(16.dp), content = content) }

/** Rows one under another, without a card around them. */
@Composable
fun HairlineList(content: @Composable ColumnScope.() -> Unit) = Column(Modifier.fillMaxWidth(), content = content)

/** The small heading above a group. */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp), MikaTheme.colors.ink3, style = MikaType.caption)
}

/** A note under a group. */
@Composable
fun FooterNote(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    Text(text, modifier.padding(horizontal = 16.dp, vertical = 8.dp), color.takeOrElse(MikaTheme.colors.ink3), style = MikaType.hint)
}

/** The text shown where a list has nothing in it. */
@Composable
fun EmptyNote(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.fillMaxWidth().padding(24.dp), MikaTheme.colors.ink3, style = MikaType.body, textAlign = TextAlign.Center)
}

@Composable
fun Hairline(inset: Dp = 0.dp) = HorizontalDivider(Modifier.padding(start = inset), 0.5.dp, MikaTheme.colors.hair)

@Composable
fun MikaDivider() = Hairline(16.dp)

@Composable
fun RowValue(text: String, tone: ValueTone = ValueTone.Plain) {
    val c = MikaTheme.colors
    val color = when (tone) {
        ValueTone.Plain -> c.ink3
        ValueTone.Link -> c.accent
        ValueTone.Ok -> c.ok
        ValueTone.Warn -> c.warn
        ValueTone.Bad -> c.bad
    }
    Text(text, color = color, style = MikaType.value, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
fun RowChevron() = DirectionalIcon(MikaIcons.chevronRight, null, Modifier.size(18.dp), MikaTheme.colors.ink3)

/** A row of actions at the end of a group. */
@Composable
fun RowActions(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(8.dp, Alignment.End), Alignment.CenterVertically, content)
}

@Composable
fun RowActionText(text: String, color: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Text(text, modifier.clip(MikaShapes.pill).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp), color, style = MikaType.label)
}

/**
 * One row of a group: an optional icon tile, a title with a subtitle and trailing content. A row
 * that is not [first] draws a hairline above itself.
 */
@Composable
fun ListRow(
    icon: ImageVector? = null,
    title: String,
    subtitle: String? = null,
    first: Boolean = false,
    modifier: Modifier = Modifier,
    tone: TileTone = TileTone.Neutral,
    tint: Color = Color.Unspecified,
    titleColor: Color = Color.Unspecified,
    highlight: Boolean = false,
    faint: Boolean = false,
    enabled: Boolean = true,
    centered: Boolean = false,
    showChevron: Boolean = false,
    tag: String? = null,
    meta: String? = null,
    metaColor: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val c = MikaTheme.colors
    Column(modifier.fillMaxWidth().alpha(if (faint) 0.5f else 1f)) {
        if (!first) Hairline(if (icon != null) 60.dp else 16.dp)
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp)
                .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
                .background(if (highlight) c.accentSoft else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            Arrangement.spacedBy(12.dp, if (centered) Alignment.CenterHorizontally else Alignment.Start),
            Alignment.CenterVertically,
        ) {
            if (icon != null) {
                val (bg, fg) = tone.colors()
                Box(Modifier.size(32.dp).clip(MikaShapes.tile).background(bg), Alignment.Center) {
                    Icon(icon, null, Modifier.size(18.dp), tint.takeOrElse(fg))
                }
            }
            Column(if (centered) Modifier else Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = titleColor.takeOrElse(c.ink), style = MikaType.label)
                    if (tag != null) {
                        Spacer(Modifier.width(6.dp))
                        StatusPill(tag, PillTone.Neutral)
                    }
                }
                if (subtitle != null) Text(subtitle, color = c.ink3, style = MikaType.caption)
                if (meta != null) Text(meta, color = metaColor.takeOrElse(c.ink3), style = MikaType.hint)
            }
            if (trailing != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) { trailing() }
            if (showChevron) RowChevron()
        }
    }
}

/** A settings row that opens a page: title, current value and a chevron. */
@Composable
fun DrillRow(title: String, value: String?, onClick: () -> Unit, trailing: (@Composable () -> Unit)? = null) {
    ListRow(title = title, first = true, onClick = onClick) {
        trailing?.invoke()
        value?.let { RowValue(it) }
        RowChevron()
    }
}

@Composable
fun SwitchRow(label: String, sub: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListRow(title = label, subtitle = sub, first = true, modifier = Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange)) {
        MikaSwitch(checked, null)
    }
}

/** One choice of a single-choice list. */
@Composable
fun RadioRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    detail: String? = null,
    first: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    style: TextStyle = MikaType.label,
    mono: Boolean = false,
    wrap: Boolean = false,
    note: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val c = MikaTheme.colors
    Column(modifier.fillMaxWidth()) {
        if (!first) Hairline(16.dp)
        Row(
            Modifier.fillMaxWidth().selectable(selected, enabled, Role.RadioButton, onClick)
                .padding(horizontal = 16.dp, vertical = if (compact) 6.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                val family = if (mono) FontFamily.Monospace else null
                Text(label, color = c.ink, style = style.copy(fontFamily = family ?: style.fontFamily), maxLines = if (wrap) Int.MAX_VALUE else 1, overflow = TextOverflow.Ellipsis)
                if (detail != null) Text(detail, color = c.ink3, style = MikaType.caption)
                if (note != null) Text(note, color = c.ink3, style = MikaType.hint)
            }
            trailing?.invoke(this)
            RadioButton(selected, null, enabled = enabled, colors = RadioButtonDefaults.colors(selectedColor = c.accent))
        }
    }
}

internal fun Color.takeOrElse(other: Color) = if (this == Color.Unspecified) other else this
