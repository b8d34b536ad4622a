package com.pelberio.mika.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.TagTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

enum class ButtonKind { Primary, Secondary, Tonal, Text }
enum class ButtonSize { Small, Medium }
enum class PillTone { Neutral, Accent, Ok, Warn }

@Composable
fun MikaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    size: ButtonSize = ButtonSize.Medium,
    enabled: Boolean = true,
) {
    val c = MikaTheme.colors
    val small = size == ButtonSize.Small
    val padding = if (small) PaddingValues(14.dp, 6.dp) else PaddingValues(20.dp, 12.dp)
    val height = Modifier.heightIn(min = if (small) 32.dp else 46.dp)
    val label: @Composable () -> Unit = { Text(text, style = if (small) MikaType.caption else MikaType.label, fontWeight = FontWeight.Medium) }
    when (kind) {
        ButtonKind.Primary -> Button(onClick, modifier.then(height), enabled, MikaShapes.pill,
            ButtonDefaults.buttonColors(c.accent, c.onAccent), contentPadding = padding) { label() }
        ButtonKind.Tonal -> Button(onClick, modifier.then(height), enabled, MikaShapes.pill,
            ButtonDefaults.buttonColors(c.accentSoft, c.accent), contentPadding = padding) { label() }
        ButtonKind.Secondary -> OutlinedButton(onClick, modifier.then(height), enabled, MikaShapes.pill,
            ButtonDefaults.outlinedButtonColors(contentColor = c.ink), contentPadding = padding) { label() }
        ButtonKind.Text -> TextButton(onClick, modifier.then(height), enabled, MikaShapes.pill,
            ButtonDefaults.textButtonColors(contentColor = c.accent), contentPadding = padding) { label() }
    }
}

/** A switch; with a null [onCheckedChange] it only shows the state (the row around it toggles). */
@Composable
fun MikaSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val c = MikaTheme.colors
    Switch(checked, onCheckedChange, modifier.scale(0.85f), enabled = enabled,
        colors = SwitchDefaults.colors(checkedTrackColor = c.accent, uncheckedTrackColor = c.fill, uncheckedBorderColor = c.fill))
}

@Composable
fun SegmentedControl(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    testTags: List<String>? = null,
) {
    val c = MikaTheme.colors
    Row(modifier.fillMaxWidth().clip(MikaShapes.pill).background(c.fill).padding(3.dp)) {
        options.forEachIndexed { i, option ->
            val on = i == selectedIndex
            Box(
                Modifier.weight(1f).clip(MikaShapes.pill).background(if (on) c.surface else Color.Transparent)
                    .clickable { onSelect(i) }.padding(vertical = 7.dp)
                    .then(testTags?.getOrNull(i)?.let { Modifier.testTag(it) } ?: Modifier),
                Alignment.Center,
            ) { Text(option, color = if (on) c.ink else c.ink2, style = MikaType.caption, maxLines = 1) }
        }
    }
}

@Composable
fun SelectChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    Text(label, modifier.clip(MikaShapes.pill).background(if (selected) c.accentSoft else c.fill).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 6.dp), if (selected) c.accent else c.ink2, style = MikaType.caption)
}

@Composable
fun StatusPill(text: String, tone: PillTone) {
    val (bg, fg) = TileTone.valueOf(tone.name).colors()
    Text(text, Modifier.clip(MikaShapes.pill).background(bg).padding(horizontal = 8.dp, vertical = 2.dp), fg, style = MikaType.hint, maxLines = 1)
}

@Composable
fun CapabilityTag(label: String, tone: TagTone) {
    val (bg, fg) = TileTone.valueOf(tone.name).colors()
    Text(label, Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 6.dp, vertical = 1.dp), fg, style = MikaType.hint)
}

/** An icon that points the other way in a right-to-left layout. */
@Composable
fun DirectionalIcon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = MikaTheme.colors.ink2) {
    val mirrored = LocalLayoutDirection.current == LayoutDirection.Rtl
    Icon(imageVector, contentDescription, modifier.scale(if (mirrored) -1f else 1f, 1f), tint)
}

@Composable
fun BarIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit, enabled: Boolean = true) {
    IconButton(onClick, enabled = enabled) {
        Icon(icon, contentDescription, tint = if (enabled) MikaTheme.colors.ink else MikaTheme.colors.inkSoft)
    }
}

@Composable
fun ProgressDots(count: Int, current: Int, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    Row(modifier, Arrangement.spacedBy(6.dp)) {
        repeat(count) { i ->
            Box(Modifier.size(if (i == current) 18.dp else 6.dp, 6.dp).clip(MikaShapes.pill).background(if (i <= current) c.accent else c.fill))
        }
    }
}

@Composable
fun MikaSpinner(size: Int) =
    CircularProgressIndicator(Modifier.size(size.dp), MikaTheme.colors.accent, 2.dp, MikaTheme.colors.accentSoft)

/** The app mark: an accent plate with the letter M. */
@Composable
fun MikaLogo(size: Dp, letterPlate: Dp? = null, radius: Dp? = null) {
    val c = MikaTheme.colors
    Box(Modifier.size(size).clip(RoundedCornerShape(radius ?: (size / 4))).background(c.accent), Alignment.Center) {
        Text("M", color = c.onAccent, fontWeight = FontWeight.Bold, fontSize = ((letterPlate ?: (size / 2)).value * 0.8f).sp)
    }
}

@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    TextField(
        value, onValueChange, modifier.fillMaxWidth().keepsKeyboard(), singleLine = true, textStyle = MikaType.body,
        placeholder = { Text(placeholder, style = MikaType.body) },
        leadingIcon = { Icon(MikaIcons.search, null, tint = c.ink3) },
        shape = MikaShapes.pill,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = c.fill, unfocusedContainerColor = c.fill,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/** A labelled text input row inside a group. */
@Composable
fun InputRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    masked: Boolean = false,
    showDivider: Boolean = true,
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = MikaTheme.colors
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = c.ink2, style = MikaType.caption)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextField(
                value, onValueChange, modifier.weight(1f).keepsKeyboard(), enabled, singleLine = singleLine, textStyle = MikaType.body,
                placeholder = { Text(placeholder, style = MikaType.body) },
                visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            trailing?.invoke()
        }
        if (showDivider) Hairline(16.dp)
    }
}

@Composable
fun Field(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String? = null, isPassword: Boolean = false) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth().padding(vertical = 4.dp).keepsKeyboard(), singleLine = true,
        label = { Text(label) }, placeholder = placeholder?.let { { Text(it) } },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text),
    )
}

@Composable
fun BoxedField(value: String, onValueChange: (String) -> Unit, singleLine: Boolean, minLines: Int = 1, maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE) {
    val c = MikaTheme.colors
    OutlinedTextField(
        value, onValueChange,
        Modifier.fillMaxWidth().keepsKeyboard().border(0.5.dp, c.hair, MikaShapes.button),
        textStyle = MikaType.body, singleLine = singleLine, minLines = minLines, maxLines = maxLines, shape = MikaShapes.button,
    )
}
