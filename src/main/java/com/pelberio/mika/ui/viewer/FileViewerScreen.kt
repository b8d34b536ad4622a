/*
 * Shows one file picked by the user inside the app, choosing a renderer from its ViewerKind: HTML
 * in a WebView, images as a zoomable bitmap, Markdown as formatted text, other text as monospaced
 * lines, and PDF as a scrolling list of rendered pages. Non-PDF content is read once on the IO
 * dispatcher by load into a Loaded value, while PDFs stay open as a PdfDoc for as long as their
 * view is shown. Every path that cannot show the file falls back to a Failure screen whose button
 * hands the file to openElsewhere. Images and PDF pages share the zoomable modifier, which feeds
 * touch gestures into a remembered Zoom and draws the result through a graphics layer.
 */
package com.pelberio.mika.ui.viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelberio.mika.R
import com.pelberio.mika.ui.MarkdownText
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

/**
 * Used only for the plain-text chunks, so every line of a text file lines up in one fixed-width
 * grid.
 */
private val MonoText =
    TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.5.sp, lineHeight = 18.sp)

/** One text read stops here; the rest is [Loaded.Text.truncated]. */
private const val TEXT_CAP = 1024 * 1024

/** Larger images are scaled down to this longest side while decoding. */
private const val IMAGE_MAX_SIDE = 4096

/**
 * Entry screen: a top bar with the file name over a body chosen by kind. The same fallback lambda
 * goes to the top-bar actions and to every failure state.
 */
@Composable
fun FileViewerScreen(uri: Uri, name: String, kind: ViewerKind?, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, uri and name, so one lambda instance is reused across recompositions and
    // is rebuilt only when the file or context changes.
    val fallback = remember(context, uri, name) { { FileViewer.openElsewhere(context, uri, name) } }

    PageBackground {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                name,
                MikaIcons.back,
                onBack,
                stringResource(R.string.back),
                actions = { fileViewerActions(context, uri, name, fallback) },
            )
            // weight(1f) gives the body all height left under the top bar, and clipToBounds keeps
            // a zoomed image or PDF from drawing over that bar.
            Box(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
                when (kind) {
                    // A null kind means no built-in renderer exists, so the user is offered only
                    // the external app.
                    null -> Failure(stringResource(R.string.viewer_unsupported), onOpenElsewhere = fallback, modifier = Modifier.testTag("viewer.unsupported"))
                    // PDF pages are rendered through [PdfDoc] rather than [load].
                    ViewerKind.Pdf -> PdfView(uri, onOpenElsewhere = fallback)
                    else -> LoadedView(uri, kind, onOpenElsewhere = fallback)
                }
            }
        }
    }
}

/**
 * Loads the content once per uri and kind, then picks a view from the Loaded subtype. Markdown and
 * plain text share Loaded.Text, so kind decides between them.
 */
@Composable
private fun LoadedView(uri: Uri, kind: ViewerKind, onOpenElsewhere: () -> Unit) {
    val context = LocalContext.current
    // The null initial value marks "still loading". runCatching turns any exception from load into
    // a failed Result instead of letting it escape, and the producer restarts if uri or kind
    // changes.
    val state = produceState<Result<Loaded>?>(null, uri, kind) {
        value = withContext(Dispatchers.IO) { runCatching { load(context, uri, kind) } }
    }.value
    when {
        state == null -> Loading()
        state.isFailure -> Failure(stringResource(R.string.viewer_read_error), onOpenElsewhere = onOpenElsewhere)
        else -> when (val loaded = state.getOrThrow()) {
            is Loaded.Html -> HtmlView(loaded.html)
            is Loaded.Picture -> PictureView(loaded.bitmap)
            is Loaded.Text -> if (kind == ViewerKind.Markdown) MarkdownView(loaded) else PlainTextView(loaded)
        }
    }
}

/** Run off the main thread. */
@Throws(IOException::class)
internal fun load(context: Context, uri: Uri, kind: ViewerKind): Loaded = when (kind) {
    // HTML is read whole with no size cap and decoded as UTF-8.
    ViewerKind.Html -> Loaded.Html(open(context, uri).use { it.readBytes().toString(Charsets.UTF_8) })

    ViewerKind.Image -> {
        // The header listener runs before pixels are decoded, so large images are never held at
        // full size. Example: 8000×6000 gives scale 4096/8000 = 0.512 and a target of 4096×3072;
        // images whose longest side is at most 4096 keep their own size.
        val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
            val longest = max(info.size.width, info.size.height)
            if (longest > IMAGE_MAX_SIDE) {
                val scale = IMAGE_MAX_SIDE.toFloat() / longest
                // coerceAtLeast(1) keeps very thin images from reaching a zero dimension, e.g.
                // 10000×1 scales the 1 to 0.41, which would round to 0.
                decoder.setTargetSize((info.size.width * scale).roundToInt().coerceAtLeast(1), (info.size.height * scale).roundToInt().coerceAtLeast(1))
            }
        }
        Loaded.Picture(bitmap)
    }

    else -> {
        // A single read may return fewer bytes than asked, so the loop keeps reading until the
        // buffer is full or the stream ends.
        val bytes = open(context, uri).use { stream ->
            val buffer = ByteArray(TEXT_CAP + 1)
            var size = 0
            // One byte past the cap is read so that truncation can be detected.
            while (size < buffer.size) {
                val n = stream.read(buffer, size, buffer.size - size)
                // A negative count is end of stream; the bytes read so far are kept.
                if (n < 0) break
                size += n
            }
            // Trims the buffer to the bytes actually read.
            buffer.copyOf(size)
        }
        // Only the extra byte past the cap can make this true: a file of exactly TEXT_CAP bytes
        // fills size to TEXT_CAP and is not marked truncated.
        val truncated = bytes.size > TEXT_CAP
        // Only the first TEXT_CAP bytes are decoded, and a leading byte-order mark is dropped so
        // it does not show as the first character.
        val text = String(bytes, 0, minOf(bytes.size, TEXT_CAP), Charsets.UTF_8).removePrefix("\uFEFF")
        Loaded.Text(text, truncated)
    }
}

/**
 * A null stream from the resolver becomes an IllegalStateException, which the runCatching in
 * LoadedView reports as a read error.
 */
private fun open(context: Context, uri: Uri) = context.contentResolver.openInputStream(uri) ?: error("打不开 $uri")

/**
 * Markdown is laid out as one scrolling column, with the truncation notice first so it is seen
 * before the content.
 */
@Composable
private fun MarkdownView(text: Loaded.Text) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .testTag("viewer.markdown"),
    ) {
        if (text.truncated) TruncatedNote(Modifier.padding(bottom = 12.dp))
        MarkdownText(text.text, MikaType.body)
    }
}

/** Plain text is laid out in chunks of this many lines. */
private const val LINES_PER_CHUNK = 200

/**
 * Splits the text into 200-line chunks so the LazyColumn composes only the chunks on screen
 * instead of one huge Text. Example: 450 lines become chunks of 200, 200 and 50.
 */
@Composable
private fun PlainTextView(l: Loaded.Text) {
    val c = MikaTheme.colors
    // Keyed on the text so the split is redone only when the content changes.
    val chunks = remember(l.text) { l.text.lines().chunked(LINES_PER_CHUNK).map { it.joinToString("\n") } }
    // Wrapping the whole list lets a selection run across chunk boundaries among the items that
    // are composed.
    SelectionContainer {
        LazyColumn(
            Modifier.fillMaxSize().testTag("viewer.text"),
            contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 24.dp),
        ) {
            if (l.truncated) {
                item { TruncatedNote(Modifier.padding(bottom = 12.dp)) }
            }
            itemsIndexed(chunks) { _, chunk ->
                Text(chunk, color = c.ink, style = MonoText)
            }
            // A trailing spacer the height of the navigation bar lets the last line scroll clear
            // of it.
            item { Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars)) }
        }
    }
}

/**
 * Hosts a WebView created once by the factory. The markup is loaded with a null base URL, and
 * onRelease destroys the view when it leaves composition.
 */
@Composable
private fun HtmlView(html: String) {
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Wide viewport plus overview mode lay the page out at its own declared width and
                // start zoomed out to fit the screen.
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // Pinch zoom is on while the on-screen zoom buttons stay hidden.
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                // A white background keeps pages that set no background readable under the app's
                // theme.
                setBackgroundColor(android.graphics.Color.WHITE)
                loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .testTag("viewer.html"),
        onRelease = { it.destroy() },
    )
}

/**
 * One finger pans the image, pinch zooms it, and a double tap calls zoom.toggle.
 */
@Composable
private fun PictureView(bitmap: Bitmap) {
    // Remembered without a key, so the Zoom lasts as long as this view stays in composition.
    val zoom = remember { Zoom() }
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    Image(
        image,
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .testTag("viewer.image")
            .pointerInput(zoom) { detectTapGestures(onDoubleTap = { zoom.toggle() }) }
            .zoomable(zoom, panWithOneFinger = true),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Opens the PDF on the IO dispatcher and keeps it open while shown. The producer suspends until
 * cancelled, either by leaving composition or by a new uri, and closes the document in finally.
 */
@Composable
private fun PdfView(uri: Uri, onOpenElsewhere: () -> Unit) {
    val context = LocalContext.current
    val doc = produceState<Result<PdfDoc>?>(null, uri) {
        var opened: Result<PdfDoc>? = null
        // The document stays open while this state is in composition.
        try {
            withContext(Dispatchers.IO) { runCatching { PdfDoc.open(context, uri) }.also { opened = it } }
            value = opened
            awaitCancellation()
        } finally {
            // A failed open yields null here, so only a document that actually opened is closed.
            opened?.getOrNull()?.close()
        }
    }.value
    when {
        doc == null -> Loading()
        doc.isFailure -> Failure(stringResource(R.string.viewer_read_error), onOpenElsewhere = onOpenElsewhere)
        else -> PdfPages(doc.getOrThrow())
    }
}

/**
 * Zoom applies to the whole page list. With one-finger panning off, single-finger drags fall
 * through to the list's scrolling, while two fingers pan and zoom.
 */
@Composable
private fun PdfPages(doc: PdfDoc) {
    val colors = MikaTheme.colors
    val state = rememberLazyListState()
    val zoom = remember { Zoom() }
    // derivedStateOf makes the page counter recompose only when the computed page changes, not on
    // every scroll frame.
    val page by remember(state) { derivedStateOf { currentPage(state) } }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().testTag("viewer.pdf").zoomable(zoom, panWithOneFinger = false),
            state = state,
            contentPadding = PaddingValues(8.dp, 8.dp, 8.dp, 64.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            itemsIndexed(doc.sizes) { index, size -> PdfPage(doc, index, size) }
        }
        // An empty document shows no counter.
        if (doc.sizes.isNotEmpty()) {
            Text(
                "${page + 1} / ${doc.sizes.size}",
                Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = 12.dp)
                    .background(colors.ink.copy(alpha = 0.72f), MikaShapes.pill)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = colors.bg,
                style = MikaType.label,
            )
        }
    }
}

/** The page whose item covers the middle of the viewport. */
private fun currentPage(list: LazyListState): Int {
    // Picks the last visible item whose top is at or above the viewport's midpoint. Example:
    // center 1000 with items at offsets -300, 900 and 1900 gives the item at 900. With nothing
    // visible it falls back to firstVisibleItemIndex.
    val info = list.layoutInfo
    val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
    return info.visibleItemsInfo.lastOrNull { it.offset <= center }?.index ?: list.firstVisibleItemIndex
}

/**
 * Sizes a white placeholder to the page's aspect ratio before any bitmap exists, so scroll
 * positions stay stable while pages render. coerceAtLeast(1) avoids dividing by a zero height.
 */
@Composable
private fun PdfPage(doc: PdfDoc, index: Int, size: IntSize) {
    val colors = MikaTheme.colors
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .aspectRatio(size.width.toFloat() / size.height.coerceAtLeast(1))
            .background(Color.White)
            .border(0.5.dp, colors.edge),
    ) {
        val width = constraints.maxWidth
        // Keyed on the pixel width, so a width change renders the page again at the new size.
        val bitmap by produceState<Bitmap?>(null, doc, index, width) {
            value = doc.render(index, width)
        }
        // Until render delivers, only the white bordered box is drawn.
        bitmap?.let {
            val image = remember(it) { it.asImageBitmap() }
            Image(image, stringResource(R.string.viewer_page, index + 1), Modifier.fillMaxSize())
        }
    }
}

/**
 * Per gesture, it loops over pointer events until every finger is up. Events are consumed only
 * when there is actual pan or zoom, so taps and double taps still reach other handlers.
 */
private fun Modifier.zoomable(zoom: Zoom, panWithOneFinger: Boolean): Modifier =
    pointerInput(zoom) {
        awaitEachGesture {
            do {
                val event = awaitPointerEvent()
                val fingers = event.changes.count { it.pressed }
                // With panWithOneFinger false, single-finger events are left untouched for the
                // scrolling list underneath.
                if (fingers > 1 || panWithOneFinger) {
                    val pan = event.calculatePan()
                    val zoomChange = event.calculateZoom()
                    if (pan != Offset.Zero || zoomChange != 1f) {
                        zoom.transform(pan, zoomChange)
                        event.changes.forEach { it.consume() }
                    }
                }
            } while (event.changes.any { it.pressed })
        }
    }.graphicsLayer {
        // The transform is applied in the graphics layer, which by default scales around the
        // layout's center and then shifts by the stored offset.
        scaleX = zoom.scale
        scaleY = zoom.scale
        translationX = zoom.offset.x
        translationY = zoom.offset.y
    }

// ---- States ----

@Composable
private fun Loading() {
    // A centered spinner fills the body while content loads or opens.
    Box(Modifier.fillMaxSize().testTag("viewer.loading"), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = MikaTheme.colors.accent, strokeWidth = 2.5.dp)
    }
}

/**
 * A centered message above a button that calls onOpenElsewhere. The modifier parameter lets the
 * unsupported case add its own test tag.
 */
@Composable
private fun Failure(message: String, onOpenElsewhere: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MikaTheme.colors.ink2, style = MikaType.body, textAlign = TextAlign.Center)
        MikaButton(stringResource(R.string.viewer_open_elsewhere), onOpenElsewhere, kind = ButtonKind.Secondary, size = ButtonSize.Medium)
    }
}

/** Notice that only the first part of a text file is shown. */
@Composable
internal fun TruncatedNote(modifier: Modifier = Modifier) {
    // Shared by the Markdown and plain-text views whenever Loaded.Text.truncated is set.
    Text(
        stringResource(R.string.viewer_truncated),
        modifier = modifier,
        color = MikaTheme.colors.ink3,
        style = MikaType.caption,
    )
}
