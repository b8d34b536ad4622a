package com.pelberio.mika.cap.web

import android.util.Base64
import android.util.Log
import android.webkit.URLUtil
import com.pelberio.mika.core.cap.web.DownloadInfo
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The task's downloads, saved under `downloads/` of the workspace [dir]. Each one is listed from
 * the moment it starts (status `running`) until it ends (`done` or `failed: ...`).
 */
class WebDownloads(
    private val dir: File,
    private val gate: WorkspaceFileGate,
    private val tree: SandboxTree,
    private val client: OkHttpClient,
    private val cookieFor: (String) -> String?,
    private val scope: CoroutineScope,
) {
    private class Entry(@Volatile var file: String, @Volatile var status: String)

    private val entries = mutableListOf<Entry>()

    /** Downloads still waiting for their name from the page. */
    @Volatile private var naming = 0

    /** The refusal of a page that would not hand over a blob's bytes. */
    class BlobRefused(val error: String) : Exception(error)

    fun count(): Int = synchronized(entries) { entries.size }

    /** The downloads started after the first [n]. */
    fun since(n: Int): List<DownloadInfo> = synchronized(entries) { entries.drop(n).map(::info) }

    fun list(): List<DownloadInfo> = synchronized(entries) { entries.map(::info) }

    /** Waits up to [ms] for every started download to have its name. */
    suspend fun awaitNamed(ms: Long) {
        withTimeoutOrNull(ms) { while (naming > 0) delay(POLL_MS) }
    }

    /** Asks the page for the download's name ([pageName]), then runs [block] with it. */
    fun withPageName(pageName: suspend () -> String?, block: (alt: String?) -> Unit) {
        synchronized(entries) { naming++ }
        scope.launch {
            val alt = try {
                runCatching { pageName() }.getOrNull()?.takeIf { it.isNotBlank() }
            } finally {
                synchronized(entries) { naming-- }
            }
            block(alt)
        }
    }

    /**
     * Fetches an http(s) [url] with the page's cookies; when that fails and the page may read the
     * bytes itself ([readBlob], same origin only), they are taken from the page instead.
     */
    fun start(
        url: String,
        ua: String,
        contentDisposition: String?,
        mime: String?,
        pageUrl: String?,
        alt: String?,
        readBlob: (suspend (Long) -> Pair<ByteArray, String?>?)?,
    ) {
        val entry = begin(url, contentDisposition, mime, alt)
        scope.launch {
            finish(entry) {
                try {
                    fetch(url, ua, pageUrl, entry)
                } catch (e: IOException) {
                    val read = readBlob ?: throw e
                    val (bytes, _) = read(MAX_BYTES) ?: throw e
                    write(entry, bytes)
                }
            }
        }
    }

    /** Saves the bytes [reader] gets from the page (a `blob:` address). */
    fun startFrom(
        url: String,
        contentDisposition: String?,
        mime: String?,
        alt: String?,
        reader: suspend (Long) -> Pair<ByteArray, String?>,
    ) {
        val entry = begin(url, contentDisposition, mime, alt)
        scope.launch { finish(entry) { write(entry, reader(MAX_BYTES).first) } }
    }

    /** Saves a `data:` address's own bytes. */
    fun dataUrl(url: String, contentDisposition: String?, alt: String?) {
        val comma = url.indexOf(',')
        val head = if (comma > 5) url.substring(5, comma) else ""
        val mime = head.substringBefore(';').takeIf { it.isNotBlank() }
        val entry = begin(url, contentDisposition, mime, alt)
        scope.launch {
            finish(entry) {
                if (comma < 0) throw IOException("malformed data address")
                val body = url.substring(comma + 1)
                val bytes = if (head.endsWith(";base64", ignoreCase = true)) {
                    Base64.decode(body, Base64.DEFAULT)
                } else {
                    percentDecode(body)
                }
                if (bytes.size > MAX_BYTES) throw IOException("too large")
                write(entry, bytes)
            }
        }
    }

    private fun info(e: Entry) = DownloadInfo(e.file, e.status)

    /** Turns each `%XX` into its byte; every other character is kept as its UTF-8 bytes. */
    private fun percentDecode(s: String): ByteArray {
        val out = java.io.ByteArrayOutputStream(s.length)
        var i = 0
        while (i < s.length) {
            val hi = if (s[i] == '%' && i + 2 < s.length) HEX.indexOf(s[i + 1].lowercaseChar()) else -1
            val lo = if (hi >= 0) HEX.indexOf(s[i + 2].lowercaseChar()) else -1
            if (lo >= 0) {
                out.write(hi * 16 + lo)
                i += 3
            } else {
                var j = i + 1
                while (j < s.length && s[j] != '%') j++
                out.write(s.substring(i, j).toByteArray())
                i = j
            }
        }
        return out.toByteArray()
    }

    private fun begin(url: String, cd: String?, mime: String?, alt: String?): Entry {
        val raw = alt ?: URLUtil.guessFileName(url.take(2_000), cd, mime)
        val name = raw.substringAfterLast('/').replace(UNSAFE, "_").trim('.', ' ').ifEmpty { "download" }.take(120)
        return synchronized(entries) { Entry("$GUEST_DIR/$name", RUNNING).also { entries += it } }
    }

    private suspend fun finish(entry: Entry, block: suspend () -> Unit) {
        entry.status = try {
            block()
            DONE
        } catch (e: BlobRefused) {
            "failed: ${e.error}"
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.w(TAG, "download failed", e)
            "failed: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    private suspend fun fetch(url: String, ua: String, pageUrl: String?, entry: Entry) = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("User-Agent", ua).apply {
            cookieFor(url)?.let { header("Cookie", it) }
            pageUrl?.let { header("Referer", it) }
        }.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("empty response")
            if (body.contentLength() > MAX_BYTES) throw IOException("too large")
            tree.shared {
                create(entry).use { out ->
                    val input = body.byteStream()
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        if (total > MAX_BYTES) throw IOException("too large")
                        out.write(buf, 0, n)
                    }
                }
            }
        }
    }

    private suspend fun write(entry: Entry, bytes: ByteArray) = withContext(Dispatchers.IO) {
        tree.shared { create(entry).use { it.write(bytes) } }
    }

    /** Opens a new file for [entry], numbering the name when it is taken. */
    private fun create(entry: Entry): java.io.OutputStream {
        val base = entry.file.removePrefix("$GUEST_DIR/")
        val stem = base.substringBeforeLast('.')
        val ext = base.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        for (i in 0..99) {
            val name = if (i == 0) base else "$stem ($i)$ext"
            try {
                val out = gate.createNew(dir, "$DIR/$name", DIR)
                entry.file = "$GUEST_DIR/$name"
                return out
            } catch (e: com.pelberio.mika.core.workspace.SandboxError) {
                if (e.code != "file_exists") throw e
            }
        }
        throw IOException("no free file name")
    }

    private companion object {
        const val TAG = "MikaWebDownloads"
        const val DIR = "downloads"
        const val GUEST_DIR = "/workspace/downloads"
        const val RUNNING = "running"
        const val DONE = "done"
        const val POLL_MS = 50L
        const val HEX = "0123456789abcdef"
        const val MAX_BYTES = 100L * 1024 * 1024
        val UNSAFE = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")
    }
}
