/*
 * Shows a read-only list of source entries from a SourceViewModel. SourceScreen loads a SourceUi
 * off the main thread, then lists an optional legacy text card followed by one card per entry.
 * Each screenshot id in an entry becomes a SourceShot, which decodes its file on the IO dispatcher
 * and, when tapped, opens ZoomedShot as a full-screen dialog. Until loading finishes only the top
 * bar is shown. The empty message appears only when there is neither non-blank legacy text nor any
 * entry.
 */
package com.pelberio.mika.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SourceScreen(vm: SourceViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // produceState starts at null and reruns the load whenever vm changes. The IO dispatcher keeps
    // vm.load() off the main thread, and while the value is still null the list below is skipped
    // entirely.
    val ui by produceState<SourceUi?>(null, vm) {
        value = withContext(Dispatchers.IO) { vm.load() }
    }
    // The navigation bar inset is added to the list's bottom padding so the last card can scroll
    // clear of it; for example, a 24dp bar gives 40dp of bottom padding.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val c = MikaTheme.colors
    PageBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar(
                title = stringResource(R.string.source_label),
                navIcon = MikaIcons.back,
                onNav = onBack,
                navDescription = stringResource(R.string.back),
            )
            ui?.let { loaded ->
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 8.dp,
                        end = 16.dp,
                        bottom = bottomInset + 16.dp,
                    ),
                ) {
                    // Blank legacy text is treated the same as null, which matches the empty check
                    // further down.
                    loaded.legacyText?.takeIf { it.isNotBlank() }?.let { text ->
                        item(key = "legacy") {
                            GroupCard { Text(text, Modifier.padding(16.dp), color = c.ink, style = MikaType.body) }
                        }
                    }
                    // Item keys are built from the entry's position, so they stay unique even when
                    // two entries carry the same data.
                    loaded.entries.forEachIndexed { index, entry ->
                        item(key = "source-$index") {
                            GroupCard {
                                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
                                    // The header joins the step label with place and title using a
                                    // dot separator, dropping whichever of the latter two is null;
                                    // with a null place it reads as the step label, the separator,
                                    // then the title.
                                    Text(
                                        text = listOfNotNull(
                                            stringResource(R.string.step_number, entry.step),
                                            entry.place,
                                            entry.title,
                                        ).joinToString(" · "),
                                        color = c.ink,
                                        style = MikaType.bodyStrong,
                                    )
                                    // The entry's text is shown only when it has no screenshots;
                                    // when screenshots exist, the images are shown in place of the
                                    // text.
                                    if (entry.screenshots.isEmpty()) {
                                        entry.text?.let { text ->
                                            Text(
                                                text,
                                                Modifier.padding(top = 6.dp),
                                                color = c.ink2,
                                                style = MikaType.caption,
                                            )
                                        }
                                    }
                                    entry.screenshots.forEach { id -> SourceShot(vm, id) }
                                }
                            }
                        }
                    }
                    // This uses the same blank rule as the legacy card above, so the empty message
                    // never appears together with any card.
                    if (loaded.legacyText.isNullOrBlank() && loaded.entries.isEmpty()) {
                        item(key = "empty") {
                            UsageEmpty(stringResource(R.string.source_unavailable))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SourceShot(vm: SourceViewModel, id: Int) {
    // The load is keyed on vm and id, so a new id decodes afresh. If vm.screen returns null or the
    // decode fails, bitmap stays null and nothing is drawn for this shot.
    val bitmap by produceState<ImageBitmap?>(null, vm, id) {
        value = withContext(Dispatchers.IO) {
            val file = vm.screen(id) ?: return@withContext null
            BitmapFactory.decodeFile(file.path)?.asImageBitmap()
        }
    }
    // Each shot keeps its own zoomed flag, so each screenshot opens and closes its own dialog.
    var zoomed by remember { mutableStateOf(false) }
    bitmap?.let { image ->
        val description = stringResource(R.string.source_image)
        Image(
            bitmap = image,
            contentDescription = description,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClickLabel = stringResource(R.string.zoom_in),
                    onClick = { zoomed = true },
                ),
        )
        // The dialog reuses the bitmap that is already decoded instead of reading the file again.
        if (zoomed) {
            ZoomedShot(image = image, onClose = { zoomed = false })
        }
    }
}

@Composable
private fun ZoomedShot(image: ImageBitmap, onClose: () -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // A tap anywhere on the black backdrop, including on the image, closes the zoom, just as a
        // dismiss request from back does.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(onClickLabel = stringResource(R.string.collapse), onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            // Fit scales the whole image to fit inside the screen without cropping it.
            Image(
                bitmap = image,
                contentDescription = stringResource(R.string.source_image),
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
