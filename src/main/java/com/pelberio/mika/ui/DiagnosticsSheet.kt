/*
 * Shows diagnostic text in a modal bottom sheet and lets the user copy it to the clipboard or send
 * it through the system share chooser. The composable holds the loaded text as state that starts
 * as null, so it can tell whether loading has finished. While that state is null, a placeholder is
 * shown and both buttons are disabled. The two private helpers get the Context captured during
 * composition and are called only from those buttons. Closing the sheet is left to the caller
 * through onDismiss.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Diagnostics bottom sheet: shows the diagnostic text in a scrollable
 * read-only view plus Copy / Share actions. The text is collected off the
 * main thread.
 */
@Composable
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
fun DiagnosticsSheet(
    load: () -> String,
    onDismiss: () -> Unit,
) {
    val colors = MikaTheme.colors
    // Captured during composition because the click lambdas run later. They need a Context to
    // reach the clipboard service and to start the chooser.
    val context = LocalContext.current
    // Null while collecting off the main thread; then the display text.
    // Not keyed, so it is collected once per composition of the sheet.
    val text by androidx.compose.runtime.produceState<String?>(initialValue = null) {
        // withContext hands back the loader's string, or the fallback below, and assigning it to
        // value switches the state from null to the final text in one step.
        value = withContext(Dispatchers.IO) {
            runCatching { load() }.getOrElse {
                // The fallback shows only the exception's simple class name, not its message. It
                // goes through Diagnostics.sanitize like other text the sheet may show.
                Diagnostics.sanitize("Mika 诊断信息 / Mika diagnostics\n(failed to collect: ${it.javaClass.simpleName})\n")
            }
        }
    }

    // Swiping down or tapping the scrim calls onDismiss. The composable itself keeps no open or
    // closed flag.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.surface,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                .testTag("diagnostics-sheet"),
        ) {
            Text(
                text = AboutCopy.DIAGNOSTICS_TITLE,
                color = colors.ink,
                style = MikaType.title,
            )
            // The note sits directly under the title, with only a 2dp gap, before the text area.
            Text(
                text = AboutCopy.DIAGNOSTICS_NOTE,
                color = colors.ink3,
                style = MikaType.caption,
                modifier = Modifier.padding(top = 2.dp),
            )

            // Scrollable read-only text area. Scrolls on both axes so long
            // lines can be read by scrolling right instead of wrapping.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 360.dp)
                    .background(colors.fill, RoundedCornerShape(12.dp))
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                // Until loading finishes, this shows the loading string in the dimmer ink3 colour,
                // then the collected text in ink2. The monospace font keeps columns in the text
                // aligned.
                Text(
                    text = text ?: AboutCopy.DIAGNOSTICS_LOADING,
                    color = if (text == null) colors.ink3 else colors.ink2,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.testTag("diagnostics-text"),
                )
            }

            // weight(1f) on each button splits the row width equally between Copy and Share, with
            // 10dp between them.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
            ) {
                // enabled already blocks clicks while text is null. The let still rechecks,
                // because the lambda reads the state at click time.
                MikaButton(
                    text = AboutCopy.DIAGNOSTICS_COPY,
                    onClick = { text?.let { copyDiagnostics(context, it) } },
                    enabled = text != null,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("diagnostics-copy"),
                )
                // This button follows the same null rule as Copy. Only its Tonal kind makes it
                // look different.
                MikaButton(
                    text = AboutCopy.DIAGNOSTICS_SHARE,
                    onClick = { text?.let { shareDiagnostics(context, it) } },
                    kind = ButtonKind.Tonal,
                    enabled = text != null,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("diagnostics-share"),
                )
            }
        }
    }
}

/**
 * This helper is called with the loaded string only. It puts the whole text on the clipboard and
 * then confirms with a toast.
 */
private fun copyDiagnostics(context: Context, text: String) {
    // The new plain-text clip replaces whatever was on the clipboard before. The first argument is
    // only the clip's label; the second is the content.
    context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("Mika 诊断信息 / Mika diagnostics", text))
    // The short toast is the only sign that the copy worked, since the sheet itself does not
    // change.
    Toast.makeText(context, AboutCopy.DIAGNOSTICS_COPIED, Toast.LENGTH_SHORT).show()
}

private fun shareDiagnostics(context: Context, text: String) {
    // With ACTION_SEND, type text/plain and EXTRA_TEXT, the receiving app gets the full
    // diagnostics as one plain string.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Any failure to launch the chooser is ignored.
    runCatching {
        // createChooser makes the system show an app picker titled with the sheet title, rather
        // than going straight to a default app.
        context.startActivity(Intent.createChooser(intent, AboutCopy.DIAGNOSTICS_TITLE))
    }
}
