/*
 * Builds the Compose parts of an in-app browser screen: a top bar with an address pill that turns
 * into an editor, a thin loading strip, a bottom navigation toolbar, a login banner and a "more"
 * bottom sheet. Each composable reads the BrowserPage and SiteFace values it is given and reports
 * user actions only through callbacks, so none of them changes the page itself. The only local UI
 * state is the top bar's editing flag, which swaps the pill for the editor. Site icons are decoded
 * off the main thread and shared through SiteIcons.cache, and a tile shows its letter fallback
 * until a decode succeeds.
 */
package com.pelberio.mika.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.R
import com.pelberio.mika.browser.AddressInput
import com.pelberio.mika.browser.BrowserPage
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shape ของ icon เว็บตัวเล็ก */
internal val MiniShape = RoundedCornerShape(8.dp)
/**
 * Style for the small desktop-mode tag drawn at the end of the address pill.
 */
private val TagText =
    TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 15.sp)

/** ตัวอักษร fallback ของ site tile ตัวเล็ก */
internal val InitialSmall =
    TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)

/**
 * A getter rather than a stored value, so tr is called again on every read instead of once when
 * the file loads.
 */
internal val BROWSER_DESKTOP_TAG: String
    get() = tr(R.string.browser_desktop)

/**
 * Label of the small button in LoginBanner; also a getter, so tr runs each time it is read.
 */
internal val BROWSER_LOGIN_DONE: String
    get() = tr(R.string.browser_login_done)

/** Icon เว็บ หรือ tile ตัวอักษรเมื่อไม่มี icon */
@Composable
internal fun SiteTile(face: SiteFace, size: Dp, shape: Shape, initialStyle: TextStyle) {
    val c = MikaTheme.colors
    val icon = rememberSiteIcon(face)
    // With a decoded icon the tile is white with a thin edge border, and the image takes 62% of
    // the side: a 28dp tile in the more sheet shows an icon of about 17.4dp (28 × 0.62 = 17.36).
    if (icon != null) {
        Box(
            Modifier
                .size(size)
                .background(Color.White, shape)
                .border(0.5.dp, c.edge, shape)
                .clip(shape),
            contentAlignment = Alignment.Center,
        ) {
            Image(icon, contentDescription = null, Modifier.size(size * 0.62f))
        }
    } else {
        // With no icon, or one that could not be decoded, the tile is filled with face.color and
        // shows face.initial in white on a single line.
        Box(
            Modifier.size(size).background(Color(face.color), shape),
            contentAlignment = Alignment.Center,
        ) {
            Text(face.initial, color = Color.White, maxLines = 1, style = initialStyle)
        }
    }
}

/**
 * icon เว็บ — decode ไฟล์ครั้งเดียวแล้วเก็บลง cache
 * (ไม่ decode บน main, key ตาม path+เวลา) · ไม่มี/อ่านไม่ได้ → null (ให้ใช้ fallback)
 */
@Composable
private fun rememberSiteIcon(face: SiteFace): ImageBitmap? {
    val icon = face.icon
    // The key joins the file path and iconAtMs, so a new iconAtMs for the same path gives a new
    // key and the file is decoded again instead of reusing the old bitmap.
    val key = icon?.let { "${it.path}@${face.iconAtMs}" }
    // The cache is read synchronously during composition, so a hit is shown on the first frame
    // without waiting for the coroutine below.
    val cached = key?.let(SiteIcons.cache::get)
    // The state starts at the cache hit and restarts whenever cached or key changes, for example
    // when the tile is given a different SiteFace.
    return produceState(cached, key) {
        // Each run first sets value to the cache hit for the current key, if any. A non-null value
        // returns here without decoding. When there is no icon the state is null and SiteTile shows
        // the letter tile.
        value = cached
        if (icon == null || key == null || value != null) return@produceState
        // Decoding runs on the IO dispatcher. decodeFile gives null for a file it cannot read, and
        // runCatching turns any thrown error into null as well.
        val bmp = withContext(Dispatchers.IO) {
            runCatching { BitmapFactory.decodeFile(icon.path)?.asImageBitmap() }.getOrNull()
        }
        // Only successful decodes are put in the cache. A failure leaves the value null and caches
        // nothing, so the decode is tried again the next time this effect restarts with the same
        // key.
        value = bmp?.also { SiteIcons.cache.put(key, it) }
    }.value
}

/** แถบบน — ปิด / ที่อยู่ / รีเฟรช-หยุด + progress bar */
@Composable
internal fun BrowserPageBar(
    page: BrowserPage,
    face: SiteFace?,
    onClose: () -> Unit,
    onSubmit: (String) -> Unit,
    onReload: () -> Unit,
    onStop: () -> Unit,
) {
    val c = MikaTheme.colors
    val focus = LocalFocusManager.current
    // Remembered without a key, so the flag stays set across page updates and resets only when the
    // bar leaves composition.
    val editing = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().background(c.bg).windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            Modifier.fillMaxWidth().height(MikaSize.topBar).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (editing.value) {
                // The editor is seeded with page.url. On submit the lambda hides the editor and
                // clears focus before it calls onSubmit with the typed text.
                AddressEditor(page.url, Modifier.weight(1f).padding(start = 8.dp)) {
                    editing.value = false
                    focus.clearFocus()
                    onSubmit(it)
                }
                // Cancel only hides the editor. The typed text is held in the editor's own
                // remembered state, so it is dropped rather than submitted.
                Text(
                    tr(R.string.cancel),
                    Modifier.clip(MikaShapes.pill)
                        .clickable(role = Role.Button) { editing.value = false; focus.clearFocus() }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = c.accent, style = MikaType.body,
                )
            } else {
                BarIconButton(MikaIcons.close, tr(R.string.browser_close_page), onClose)
                AddressPill(page, face, Modifier.weight(1f)) { editing.value = true }
                // While loading, the trailing button stops the load; otherwise it reloads.
                if (page.loading) {
                    BarIconButton(MikaIcons.stop, tr(R.string.chat_stop), onStop)
                } else {
                    BarIconButton(MikaIcons.refresh, tr(R.string.refresh), onReload)
                }
            }
        }
        // progress หนา 2dp
        val p = if (page.loading) page.progress else null
        // The 2dp box is always laid out, so the bar keeps the same height whether or not a load
        // is in progress.
        Box(Modifier.fillMaxWidth().height(2.dp), contentAlignment = Alignment.TopStart) {
            if (p != null) {
                // The width fraction is progress clamped to 5..100 and divided by 100: progress 0
                // shows a 5% sliver, 42 shows 42%, and 130 fills the width.
                Box(
                    Modifier.fillMaxHeight().fillMaxWidth(p.coerceIn(5, 100) / 100f)
                        .background(c.accent)
                        .testTag("browser-progress"),
                )
            }
        }
    }
}

/** ชิปที่อยู่ — โหมดอ่าน; ค้นหา→ไอคอน search · https→ล็อก · โหมด desktop → ป้าย */
@Composable
private fun AddressPill(
    page: BrowserPage,
    face: SiteFace?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val c = MikaTheme.colors
    // A non-null result from searchQuery means the address is a search and not a site URL.
    val search = AddressInput.searchQuery(page.url)
    // The label is chosen in order: the search query, then the site's name, then the raw URL. For
    // example, an https page with a known face shows face.name.
    val label = search ?: face?.name ?: page.url
    Row(
        modifier.height(40.dp).clip(MikaShapes.pill).background(c.fill)
            .clickable(onClickLabel = tr(R.string.browser_edit_url), role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp)
            .testTag("browser-address-pill"),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The when has no else: a search shows the search icon even if the URL is https, an https
        // page shows the lock, and any other address shows no icon.
        when {
            search != null -> Icon(
                MikaIcons.search, null,
                Modifier.size(14.dp), tint = c.ink3,
            )
            page.url.startsWith("https://") -> Icon(
                MikaIcons.lock, contentDescription = tr(R.string.browser_secure),
                Modifier.size(14.dp), tint = c.ink3,
            )
        }
        // fill = false lets a short label take only the width it needs, so the centered
        // arrangement keeps the row centered, while a long label is shortened with an ellipsis.
        Text(
            label, Modifier.weight(1f, fill = false),
            color = c.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MikaType.body,
        )
        if (page.desktop) {
            Text(
                BROWSER_DESKTOP_TAG,
                Modifier.background(c.warnSoft, RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = c.warn, maxLines = 1, style = TagText,
            )
        }
    }
}

/** ช่องแก้ที่อยู่ — พิมพ์แล้ว go ผ่าน IME */
@Composable
private fun AddressEditor(text: String, modifier: Modifier, onSubmit: (String) -> Unit) {
    val c = MikaTheme.colors
    val req = remember { FocusRequester() }
    // เริ่มเน้น (selection=All) — พิมพ์ทันทีทับ URL เดิม
    val value = remember { mutableStateOf(TextFieldValue(text, TextRange(0, text.length))) }
    // Runs once after the editor enters composition and moves focus into the field, so typing can
    // start without a tap.
    LaunchedEffect(Unit) { req.requestFocus() }
    Row(
        modifier.height(40.dp).background(c.surface, MikaShapes.pill)
            .border(1.5.dp, c.accent, MikaShapes.pill)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lock icon is drawn whatever the scheme of the text being edited.
        Icon(MikaIcons.lock, null, Modifier.size(14.dp), tint = c.ink3)
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it },
            modifier = Modifier.weight(1f).focusRequester(req)
                .testTag("browser-address"),
            textStyle = MikaType.body.copy(color = c.ink, fontSize = 14.5.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Go,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onGo = { onSubmit(value.value.text) }),
            cursorBrush = SolidColor(c.accent),
        )
    }
}

/** แถบล่าง — ย้อน / ถัดไป (เทาเมื่อไป back/forward ไม่ได้) / หน้าหลัก / แชร์ / เพิ่มเติม */
@Composable
internal fun BrowserToolbar(
    page: BrowserPage,
    onBackPage: () -> Unit,
    onForward: () -> Unit,
    onHome: () -> Unit,
    onShare: () -> Unit,
    onMore: () -> Unit,
) {
    val c = MikaTheme.colors
    Column(
        Modifier.fillMaxWidth().background(c.bg).windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        // Hairline separating the toolbar from the page content above it.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.hair))
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back and forward are disabled, shown in grey, whenever the page reports it cannot
            // move in that direction. Home, share and more are always enabled.
            BarIconButton(MikaIcons.back, tr(R.string.back), onBackPage,
                enabled = page.canBack)
            BarIconButton(MikaIcons.forward, tr(R.string.browser_forward), onForward,
                enabled = page.canForward)
            BarIconButton(MikaIcons.home, tr(R.string.browser_home), onHome)
            BarIconButton(MikaIcons.share, tr(R.string.share), onShare)
            BarIconButton(MikaIcons.more, tr(R.string.more), onMore)
        }
    }
}

/** แถบชวน login — ข้อความบอกโหมด + ปุ่มเสร็จ */
@Composable
internal fun LoginBanner(desktop: Boolean, onDone: () -> Unit) {
    val c = MikaTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 8.dp)
            .background(c.accentSoft, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("browser-login-banner"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One text block: a bold lead line, then a sub-line formatted with the name of the current
        // mode, desktop or mobile, chosen by desktop.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                    append(tr(R.string.browser_login_for_mika))
                }
                append(tr(R.string.browser_login_for_mika_sub,
                    if (desktop) tr(R.string.browser_desktop) else tr(R.string.browser_mobile)))
            },
            Modifier.weight(1f),
            color = c.ink, style = MikaType.caption,
        )
        // The banner only reports the tap through onDone; hiding the banner is left to the caller.
        MikaButton(BROWSER_LOGIN_DONE, onDone, size = ButtonSize.Small)
    }
}

/** เพิ่มเติม — refresh · คัดลอก · เปิดนอก · Pin · โหมดเว็บ */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BrowserMoreSheet(
    face: SiteFace?,
    host: String?,
    favorite: Boolean,
    desktop: Boolean,
    onDismiss: () -> Unit,
    onReload: () -> Unit,
    onCopy: () -> Unit,
    onOpenOutside: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleDesktop: () -> Unit,
) {
    val c = MikaTheme.colors
    // Skipping the partial state makes the sheet open fully at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = c.surface,
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 8.dp)
            .testTag("browser-more")
        ) {
            // The header with the site tile, name and host is shown only when both face and host
            // are known.
            if (face != null && host != null) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SiteTile(face, 28.dp, MiniShape, InitialSmall)
                    Column(Modifier.weight(1f)) {
                        Text(
                            face.name, color = c.ink, style = MikaType.bodyStrong,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            host, color = c.ink3, style = MikaType.caption,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Each row calls onDismiss first and then its action, so the sheet is asked to close
            // before the action runs.
            ListRow(MikaIcons.refresh, tr(R.string.refresh), null, true,
                onClick = { onDismiss(); onReload() })
            ListRow(MikaIcons.copy, tr(R.string.browser_copy_link),
                onClick = { onDismiss(); onCopy() })
            ListRow(MikaIcons.external, tr(R.string.browser_open_outside),
                onClick = { onDismiss(); onOpenOutside() })
            // ไม่มี host → ไม่มีปุ่ม Pin / โหมดเว็บ
            if (host != null) {
                ListRow(
                    MikaIcons.star,
                    if (favorite) tr(R.string.browser_unfavorite) else tr(R.string.browser_favorite),
                    onClick = { onDismiss(); onToggleFavorite() },
                )
                // Icon, title and subtitle describe the mode the switch leads to: in desktop mode
                // the row shows the phone icon and the "to mobile" text, and the other way round.
                ListRow(
                    if (desktop) MikaIcons.phone else MikaIcons.desktop,
                    if (desktop) tr(R.string.browser_to_mobile) else tr(R.string.browser_to_desktop),
                    subtitle = if (desktop) tr(R.string.browser_keep_mobile)
                    else tr(R.string.browser_keep_desktop),
                    onClick = { onDismiss(); onToggleDesktop() },
                )
            }
            // Small gap so the last row does not sit on the sheet's bottom edge.
            Spacer(Modifier.height(4.dp))
        }
    }
}
