package com.pelberio.mika.ui.viewer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.theme.MikaIcons
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Which built-in renderer shows a file. */
enum class ViewerKind {
    Html, Image, Markdown, Text, Pdf;

    companion object {
        private val TEXT = setOf("txt", "log", "csv", "tsv", "json", "xml", "yaml", "yml", "py", "js", "ts", "kt", "java", "sh", "c", "h", "cpp", "css", "sql", "ini", "toml")

        /** The renderer for a file called [name]; null when none shows it. */
        fun of(name: String): ViewerKind? = when (val ext = name.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> Html
            "png", "jpg", "jpeg", "webp", "gif", "bmp", "heic" -> Image
            "md", "markdown" -> Markdown
            "pdf" -> Pdf
            else -> if (ext in TEXT) Text else null
        }
    }
}

/** A file read for showing. */
sealed class Loaded {
    class Html(val html: String) : Loaded()
    class Picture(val bitmap: Bitmap) : Loaded()
    class Text(val text: String, val truncated: Boolean) : Loaded()
}

object FileViewer {
    /** Shows the file with [show] when a built-in renderer takes it, else hands it to another app. */
    fun open(context: Context, uri: Uri, name: String, show: (Uri, String) -> Unit) =
        if (ViewerKind.of(name) != null) show(uri, name) else openElsewhere(context, uri, name)

    /** Hands the file to another app that can view it. */
    fun openElsewhere(context: Context, uri: Uri, name: String) {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeOf(name))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(Intent.createChooser(intent, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, R.string.viewer_unsupported, Toast.LENGTH_SHORT).show()
        }
    }

    internal fun mimeOf(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "*/*"
}

/** The top bar's share and open-elsewhere buttons. */
@Composable
fun RowScope.fileViewerActions(context: Context, uri: Uri, name: String, fallback: () -> Unit) {
    BarIconButton(MikaIcons.share, stringResource(R.string.share), {
        val send = Intent(Intent.ACTION_SEND).setType(FileViewer.mimeOf(name)).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    })
    BarIconButton(MikaIcons.external, stringResource(R.string.viewer_open_elsewhere), fallback)
}

/** An open PDF: its page [sizes] in points, pages rendered one at a time. */
class PdfDoc private constructor(private val fd: ParcelFileDescriptor, private val renderer: PdfRenderer) : Closeable {
    val sizes: List<IntSize> = (0 until renderer.pageCount).map { i -> renderer.openPage(i).use { IntSize(it.width, it.height) } }

    /** Page [index] rendered [widthPx] wide. */
    suspend fun render(index: Int, widthPx: Int): Bitmap = withContext(Dispatchers.IO) {
        synchronized(renderer) {
            renderer.openPage(index).use { page ->
                val height = (widthPx.toLong() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                Bitmap.createBitmap(widthPx.coerceAtLeast(1), height, Bitmap.Config.ARGB_8888).also {
                    it.eraseColor(android.graphics.Color.WHITE)
                    page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }

    override fun close() = synchronized(renderer) {
        renderer.close()
        fd.close()
    }

    companion object {
        fun open(context: Context, uri: Uri): PdfDoc {
            val fd = context.contentResolver.openFileDescriptor(uri, "r") ?: error("cannot open $uri")
            return try {
                PdfDoc(fd, PdfRenderer(fd))
            } catch (e: Exception) {
                fd.close()
                throw e
            }
        }
    }
}

/** Pinch-zoom state: [scale] 1-5 and the pan [offset]; a double tap toggles between fit and 2.5×. */
class Zoom {
    var scale by mutableStateOf(1f)
        private set
    var offset by mutableStateOf(Offset.Zero)
        private set

    fun transform(pan: Offset, zoom: Float) {
        scale = (scale * zoom).coerceIn(1f, 5f)
        offset = if (scale == 1f) Offset.Zero else offset + pan
    }

    fun toggle() {
        scale = if (scale > 1f) 1f else 2.5f
        offset = Offset.Zero
    }
}
