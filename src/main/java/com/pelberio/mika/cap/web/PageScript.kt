package com.pelberio.mika.cap.web

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.pelberio.mika.core.cap.web.PageDigest
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Thin Kotlin handle to the page-side script. The script is the source of truth for every answer; its
 * ref table is rebuilt on `tree`.
 *
 * Calling strategy:
 *  * Install the script as a document-start script when the WebView supports it, so it is registered
 *    before the page's own JavaScript.
 *  * Otherwise the script is injected as an ordinary script, and every call injects again after a
 *    `missing` answer and retries once.
 *  * The handle lives under a random global name and only answers when called with this instance's
 *    secret.
 *
 * Every call is an `evaluateJavascript` that the page can delay indefinitely, so each one is bounded by
 * [CALL_TIMEOUT_MS] unless a caller passes its own timeout.
 */
class PageScript(private val tab: WebTab, private val useDocumentStart: Boolean = true) {

    /** True when [install] registered the script to run before the page's own JavaScript. */
    var documentStart: Boolean = false
        private set

    private var documentStartRegistered = false
    /**
     * Volatile because inject can rotate the name and secret while other coroutines read them.
     */
    @Volatile internal var bridgeName: String = newBridgeName(); private set
    @Volatile private var secret: String = UUID.randomUUID().toString()

    /**
     * Read from the assets once, on the first use of the bootstrap.
     */
    private val source: String by lazy {
        tab.view.context.assets.open(ASSET).bufferedReader().use { it.readText() }
    }

    /**
     * Recomputed on each read so an injection after a rotation carries the current name and
     * secret, e.g. `(<source>)("_ab12...","<uuid>")`.
     */
    private val bootstrap: String
        get() = "(\n$source\n)(${quote(bridgeName)},${quote(secret)})"

    /**
     * Registers the document-start script once, when supported, and then injects the script unless a
     * live handle bound to this instance already answers.
     */
    suspend fun install() {
        withContext(Dispatchers.Main) {
            if (!documentStartRegistered) {
                // Set before the feature check so the check and registration run at most once per
                // instance, even when unsupported.
                documentStartRegistered = true
                if (useDocumentStart && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    WebViewCompat.addDocumentStartJavaScript(tab.view, bootstrap, setOf("*"))
                    documentStart = true
                }
            }
        }
        // A document-start script only runs for documents loaded later, so the current page may
        // still need an ordinary injection.
        if (present()) return
        inject()
    }

    /** Whether the page handle under [bridgeName] is alive and accepts this instance's secret. */
    private suspend fun present(): Boolean = raw(
        "(function(){var g=window[${quote(bridgeName)}];return typeof g==='function'&&!!g(${quote(secret)});})()",
    ) == "true"

    private suspend fun inject() {
        // Without a document-start script each injection gets a fresh name and secret.
        if (!documentStart) {
            // A registered document-start script has this name and secret baked into its bootstrap
            // for every later document, so they are rotated only when no such script exists.
            bridgeName = newBridgeName()
            secret = UUID.randomUUID().toString()
        }
        raw(bootstrap)
    }

    /** My agent's first sight of the page: the labeled element list for [key]'s tree. */
    suspend fun tree(key: String? = DEFAULT_KEY): String =
        (call("tree(${key?.let(::quote) ?: "null"})") as? JsonObject)?.toString() ?: EMPTY_TREE

    /**
     * Only builds the expression; unlike call it never reinjects, and it evaluates to null when
     * the handle is missing or rejects the secret.
     */
    internal fun refNodesExpression(key: String?): String {
        val bridge = quote(bridgeName)
        val revocation = quote(secret)
        val quotedKey = key?.let(::quote) ?: "null"
        return "(function(){var g=window[$bridge];" +
            "var m=typeof g==='function'&&g($revocation);" +
            "return m?m.refNodes($quotedKey):null;})()"
    }

    /**
     * My one-call page facts: whether the page collects a password and the frame entries the script
     * reports. The script only reports; the deciding stays in JVM code. An unreachable script answers no
     * password and no frames.
     */
    suspend fun facts(): PageFacts {
        // A non-object answer, including an unreachable script, reads as no password and no
        // frames.
        val j = call("facts()") as? JsonObject ?: return PageFacts(false, emptyList())
        // Frame entries that are not strings are dropped.
        val frames = (j["frames"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            .orEmpty()
        return PageFacts(j["password"]?.jsonPrimitive?.booleanOrNull == true, frames)
    }

    /** My count of DOM mutations so far. I compare across a wait to know when the page has settled. */
    suspend fun mutationCount(): Long = (call("mutationCount()") as? JsonPrimitive)?.long ?: 0L

    /**
     * A `ref`'s viewport CSS center, or null when the page gives none. The caller turns CSS pixels into
     * screen pixels.
     */
    suspend fun centerOf(ref: String, key: String = DEFAULT_KEY): Pair<Int, Int>? =
        pair(call("centerOf(${quote(ref)},${quote(key)})"))

    /**
     * Where a tap at this ref's center would actually land: on it, on something covering it, off-screen,
     * or nowhere because the ref is gone.
     */
    suspend fun hitTest(ref: String, key: String = DEFAULT_KEY): HitResult {
        // A null or non-object answer reads as Gone.
        val j = call("hitTest(${quote(ref)},${quote(key)})") as? JsonObject ?: return HitResult.Gone
        return when (j["k"]?.jsonPrimitive?.content) {
            "hit" -> HitResult.Hit(j["x"]!!.jsonPrimitive.int, j["y"]!!.jsonPrimitive.int)
            "obscured" -> HitResult.Obscured(j["by"]?.jsonPrimitive?.content.orEmpty())
            "offscreen" -> HitResult.Offscreen
            else -> HitResult.Gone
        }
    }

    /**
     * Ask the page to read [url]'s bytes and hand them back a chunk at a time, with the page's cookies
     * attached because it fetches from the page's world. [maxBytes] is passed to the page and checked
     * again by [BlobChunks]. The page-side read is released with `blobDone` on every outcome.
     */
    suspend fun readBlob(url: String, maxBytes: Long): Blob {
        val token = nextToken()
        try {
            // A page answering null still arrives as JsonNull, not null, so only an unreachable
            // script stops here.
            if (call("startBlob(${quote(token)},${quote(url)},$maxBytes)") == null) return Blob.Failed("unreadable")
            val announced = poll(token, BLOB_TIMEOUT_MS) as? JsonObject ?: return Blob.Failed("unreadable")
            val ok = announced["ok"]
            // Only a literal boolean true counts; a string "true" or a missing key is a failure.
            if (!(ok is JsonPrimitive) || ok.booleanOrNull != true) return Blob.Failed(
                (announced["error"] as? JsonPrimitive)?.content ?: "unreadable",
            )
            // Without a length the download cannot be counted against the cap, so it is refused.
            val size = (announced["length"] as? JsonPrimitive)?.intOrNull ?: return Blob.Failed("unreadable")
            val chunks = BlobChunks(size, maxBytes)
            chunks.refusal()?.let { return Blob.Failed(it) }
            while (!chunks.complete) {
                // The offset is the count received so far, so each request continues where the
                // last chunk ended.
                val chunk =
                    (call("blobChunk(${quote(token)},${chunks.received})") as? JsonPrimitive)?.content
                        ?: return Blob.Failed("unreadable")
                // An empty chunk ends the loop; [BlobChunks.finish] then decides whether enough arrived.
                if (chunk.isEmpty()) break
                chunks.add(chunk)?.let { return Blob.Failed(it) }
            }
            return when (val finished = chunks.finish()) {
                is BlobChunks.Outcome.Ok -> Blob.Ok(
                    mime = (announced["mime"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() },
                    bytes = finished.bytes,
                )
                is BlobChunks.Outcome.Failed -> Blob.Failed(finished.error)
            }
        } finally {
            // Runs on every return and on exceptions, including when startBlob itself got no
            // answer.
            withContext(NonCancellable) { call("blobDone(${quote(token)})") }
        }
    }

    /**
     * The name a link asked to be saved under, as the page reports it for [url]. Null when the page
     * names nothing, the call fails, or [url] is longer than [MAX_NAMED_URL_CHARS].
     */
    suspend fun downloadName(url: String): String? {
        // Checked before quoting so an oversized URL is never sent to the page.
        if (url.length > MAX_NAMED_URL_CHARS) return null
        return (call("downloadName(${quote(url)})") as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    /** The status the page reports for its last navigation, or null when it reports none. */
    suspend fun navStatus(): Int? = (call("navStatus()") as? JsonPrimitive)?.intOrNull

    /** Whether the page reports [ref] as active. Any failure answers false. */
    suspend fun isActive(ref: String, key: String = DEFAULT_KEY): Boolean =
        (call("isActive(${quote(ref)},${quote(key)})") as? JsonPrimitive)?.booleanOrNull == true

    /**
     * What sits in the field at [ref] in [key]'s tree: Text carries its value, Password only its length,
     * and anything else is NotAField.
     */
    suspend fun fieldValue(ref: String?, key: String = DEFAULT_KEY): FieldValue {
        val arg = ref?.let(::quote) ?: "null"
        val j = call("fieldValue($arg,${quote(key)})") as? JsonObject ?: return FieldValue.NotAField
        return when (j["k"]?.jsonPrimitive?.content) {
            "text" -> FieldValue.Text(j["v"]?.jsonPrimitive?.content.orEmpty())
            "password" -> FieldValue.Password(j["len"]!!.jsonPrimitive.int)
            else -> FieldValue.NotAField
        }
    }

    /**
     * My page as text, read from [offset] for at most [maxChars] characters (clamped to
     * [MAX_READ_CHARS]). The page stores its result under a token that is then polled for.
     */
    suspend fun readPage(maxChars: Int, offset: Int, scroll: Boolean = true): String {
        val token = nextToken()
        // 0 becomes 1 and 50_000 becomes 30_000; a negative offset becomes 0.
        val clamped = maxChars.coerceIn(1, MAX_READ_CHARS)
        // null means the read never started, so there is nothing to poll for and nothing to clean up.
        if (call("startRead(${quote(token)},$clamped,${offset.coerceAtLeast(0)},$scroll)") == null) {
            // Failures come back as a JSON string, e.g.
            // {"ok":false,"error":"read_failed","message":"page script unavailable"}, not as an
            // exception.
            return error("read_failed", "page script unavailable")
        }
        val result = poll(token, READ_TIMEOUT_MS)
        if (result == null) {
            // Free the stored result slot in the page.
            call("discard(${quote(token)})")
            return error("read_failed", "page did not finish reading")
        }
        // The result is returned as JSON text, so a string answer keeps its quotes.
        return result.toString()
    }

    /**
     * The page digest computed by the script with [PageDigest]'s options. The page stores its result
     * under a fresh token that is then polled for. Null when the script is unreachable, the read times
     * out, or the page answers with an error.
     */
    suspend fun digest(): JsonObject? {
        val token = nextToken()
        if (call("startDigest(${quote(token)},${PageDigest.scriptOptions})") == null) return null
        val result = poll(token, READ_TIMEOUT_MS)
        if (result == null) {
            call("discard(${quote(token)})")
        }
        // Any object carrying an `error` key is dropped, whatever its value.
        return (result as? JsonObject)?.takeUnless { it["error"] != null }
    }

    /** My page's content sample, answered inline; null on any failure. */
    suspend fun contentSample(): Pair<Int, Int>? = try {
        // pair throws when an element is not an integer primitive; only this caller turns that
        // into null.
        pair(call("contentSample()"))
    } catch (_: Throwable) {
        null
    }

    /**
     * Arm lazy-render observation on the current page and return its token, or null when the script is
     * not reachable. [endLazy] ends it.
     */
    suspend fun startLazy(): String? {
        val token = nextToken()
        // JsonNull is not null here, so a page that answers null still arms.
        call("startLazy(${quote(token)})") ?: return null
        // Wait for the page to answer the token; the value itself is not needed.
        poll(token, LAZY_TIMEOUT_MS)
        return token
    }

    /** Ends the lazy-render observation started under [token]. Best-effort. */
    suspend fun endLazy(token: String) {
        call("endLazy(${quote(token)})")
    }

    /** A scroll state pair as the page reports it for [ref] (or the page when null); null when unreachable. */
    suspend fun scrollState(ref: String?, key: String = DEFAULT_KEY): Pair<Int, Int>? =
        pair(call("scrollState(${ref?.let(::quote) ?: "null"},${quote(key)})"))

    /** Runs [body] as a function body in the page: its JSON-encoded return value, or null when unreachable. */
    suspend fun runOrNull(body: String): String? = raw("(function(){$body})()")

    /**
     * Polls the page for the result stored under [token] every [POLL_MS] until it arrives, the tab
     * crashes, or [timeoutMs] passes.
     */
    private suspend fun poll(token: String, timeoutMs: Long): JsonElement? {
        // Wall-clock deadline: with 15_000 ms and 100 ms pauses at most about 150 takes run, fewer
        // when a take itself is slow.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val r = call("take(${quote(token)})")
            // JsonNull means the page has not stored the result yet.
            if (r != null && r !is JsonNull) return r
            // Checked after each take so a crash stops the wait before the next pause.
            if (tab.crashed) return null
            delay(POLL_MS)
        }
        return null
    }

    // ---- internals ----

    /** Calls `m.[expr]` on the page handle; when the handle is missing, injects once and retries. */
    private suspend fun call(expr: String): JsonElement? {
        // At most two attempts: a `missing` answer on the first injects once, and a second
        // `missing` falls through to null.
        repeat(2) {
            val s = raw(
                "(function(){var g=window[${quote(bridgeName)}];" +
                    "var m=typeof g==='function'&&g(${quote(secret)});" +
                    "if(!m)return {missing:1};return {v:m.$expr};})()",
            )
            // Null from raw means a crashed tab or a timeout; both count as unreachable.
            if (s == null || s == "null") return null
            // An answer that is not a JSON object is treated as unreachable too.
            val j = runCatching { Json.parseToJsonElement(s) }.getOrNull() as? JsonObject ?: return null
            // The `v` wrapper tells a null or empty answer apart from a missing handle.
            if (j["missing"] == null) return j["v"] ?: JsonNull
            if (it == 0) inject()
        }
        return null
    }

    /**
     * `evaluateJavascript` as a suspension bounded by [timeoutMs], since its callback may never arrive.
     * A crashed tab answers null without calling the page.
     */
    private suspend fun raw(js: String, timeoutMs: Long = CALL_TIMEOUT_MS): String? {
        if (tab.crashed) return null
        // On timeout the suspension is cancelled and a late evaluateJavascript callback then
        // resumes nothing, so a page that never answers costs at most timeoutMs.
        return withTimeoutOrNull(timeoutMs) {
            // WebView requires evaluateJavascript to be called on the main thread.
            withContext(Dispatchers.Main) {
                suspendCancellableCoroutine { c ->
                    tab.view.evaluateJavascript(js) { c.resume(it) }
                }
            }
        }
    }

    private fun pair(e: JsonElement?): Pair<Int, Int>? {
        val a = e as? JsonArray ?: return null
        // Exactly two elements are required; anything else answers null.
        if (a.size != 2) return null
        return a[0].jsonPrimitive.int to a[1].jsonPrimitive.int
    }

    private fun nextToken(): String = UUID.randomUUID().toString()

    private fun error(code: String, message: String): String = buildJsonObject {
        put("ok", false); put("error", code); put("message", message)
    }.toString()

    /**
     * A JSON string literal is also a valid JavaScript string literal, so quotes and backslashes
     * in the text are escaped.
     */
    private fun quote(s: String): String = JsonPrimitive(s).toString()

    /** The result of [readBlob]: the bytes with their MIME type, or why they could not be read. */
    sealed interface Blob {
        class Ok(val mime: String?, val bytes: ByteArray) : Blob
        class Failed(val error: String) : Blob
    }

    companion object {
        const val DEFAULT_KEY = "default"
        private const val ASSET = "web/page.js"
        /**
         * Returned by tree when the page gives no object.
         */
        private const val EMPTY_TREE = """{"els":[],"vw":0,"vh":0,"dpr":1,"trunc":false,"mut":0}"""
        /**
         * Default bound for each raw call; poll and readBlob stay bounded by their own deadlines
         * as well.
         */
        private const val CALL_TIMEOUT_MS = 5_000L
        private const val READ_TIMEOUT_MS = 15_000L
        private const val POLL_MS = 100L

        /** The longest URL [downloadName] passes to the page. */
        private const val MAX_NAMED_URL_CHARS = 100_000
        private const val MAX_READ_CHARS = 30_000

        /** How long [startLazy] waits for the page to answer its token. */
        private const val LAZY_TIMEOUT_MS = 5_000L

        /** How long [readBlob] waits for the page to announce the download. */
        private const val BLOB_TIMEOUT_MS = 30_000L

        /**
         * 16 hex characters after an underscore, e.g. 17 characters in all, so the name never
         * starts with a digit.
         */
        private fun newBridgeName(): String =
            "_" + UUID.randomUUID().toString().replace("-", "").take(16)
    }
}
