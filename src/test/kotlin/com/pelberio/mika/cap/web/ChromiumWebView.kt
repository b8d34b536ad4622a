package com.pelberio.mika.cap.web

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_UNKNOWN
import android.webkit.WebView
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.cap.web.cdp.CdpStream
import com.pelberio.mika.core.cap.web.cdp.CdpTransport
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Under Robolectric a WebView runs no page. This shadow gives each WebView a tab of Debian's headless
 * Chromium (started on the loopback interface): its loads, scripts, address and title are that tab's,
 * and [Chromium.session] is the tab's DevTools connection for [com.pelberio.mika.cap.web.cdp.WebDevtools.provider].
 */
@Implements(WebView::class)
class ChromiumWebView : ShadowWebView() {
    @RealObject private lateinit var real: WebView

    /**
     * Android's loadUrl returns at once and tells the client when the page is done, or that it failed. A page
     * that is quick to load is waited for here, so a test reads it right after; a slow one goes on loading
     * while the main thread turns, and its client hears of it in the test that loaded it only.
     */
    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        go(url) { page ->
            runCatching { page.send("Page.navigate", buildJsonObject { put("url", url) }, timeoutMs = 120_000) }
                .getOrNull()?.get("errorText")?.jsonPrimitive?.content
        }
    }

    /**
     * The tab goes where [navigate] sends it; the client hears of it as of a load ([at]: the history entry it
     * reaches), with the net error [navigate] answers for a main frame that failed to load.
     */
    private fun go(url: String, at: Int? = null, navigate: suspend (CdpSession) -> String?) {
        val client = webViewClient
        val page = Chromium.session(real)
        // A view not laid out yet fills its display, as a tab's view does; as on Android, a CSS pixel of the page is
        // a density-independent pixel of the view.
        val metrics = real.resources.displayMetrics
        val (width, height) = (real.width.takeIf { it > 0 } ?: metrics.widthPixels) to (real.height.takeIf { it > 0 } ?: metrics.heightPixels)
        val density = metrics.density
        val app = RuntimeEnvironment.getApplication()
        val main = Handler(Looper.getMainLooper())
        thread(isDaemon = true) {
            var failed: String? = null
            runBlocking {
                page.send("Emulation.setDeviceMetricsOverride", buildJsonObject {
                    put("width", (width / density).toInt()); put("height", (height / density).toInt())
                    put("deviceScaleFactor", density); put("mobile", false)
                })
                failed = navigate(page)
                // A question the page leaves unanswered (a renderer slow to start, or one it drops while the page moves to
                // its site's process) is asked again.
                repeat(100) {
                    val there = at == null || runCatching { history(page).first == at }.getOrDefault(false)
                    if (there && runCatching { Chromium.eval(page, "document.readyState") }.getOrNull() == "\"complete\"") return@runBlocking
                    delay(50)
                }
            }
            if (RuntimeEnvironment.getApplication() !== app) return@thread
            main.post { client?.onPageStarted(real, url, null) }
            failed?.let { error -> main.post { client?.onReceivedError(real, MainFrame(url), Failed(error)) } }
            main.post { client?.onPageFinished(real, url) }
        }.join(5_000)
    }

    /**
     * Android's evaluateJavascript returns at once and calls back when the page answers, if ever. DevTools
     * holds a page's scripts while a navigation of it is pending (a server that never answers), and may drop
     * one while the page moves to its site's process: none of them holds up the caller or another script.
     */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val page = Chromium.session(real)
        val app = RuntimeEnvironment.getApplication()
        val main = Handler(Looper.getMainLooper())
        Chromium.scripts.launch {
            val value = runCatching { Chromium.eval(page, script) }.getOrNull() ?: return@launch
            if (RuntimeEnvironment.getApplication() === app) main.post { callback?.onReceiveValue(value) }
        }
    }

    /** As on Android, the address, title and history are the browser's record of the tab, not asked of the page. */
    @Implementation
    override fun getUrl(): String? = shown()?.get("url")?.jsonPrimitive?.content

    @Implementation
    override fun getTitle(): String? = shown()?.get("title")?.jsonPrimitive?.content

    @Implementation
    override fun canGoBack(): Boolean = entry(-1) != null

    @Implementation
    override fun canGoForward(): Boolean = entry(1) != null

    @Implementation
    override fun goBack() = step(-1)

    @Implementation
    override fun goForward() = step(1)

    private fun step(by: Int) {
        val target = entry(by) ?: return
        val at = history(Chromium.session(real)).first + by
        go(target["url"]!!.jsonPrimitive.content, at) { page ->
            page.send("Page.navigateToHistoryEntry", buildJsonObject { put("entryId", target["id"]!!.jsonPrimitive.int) })
            null
        }
    }

    private fun shown(): JsonObject? = entry(0)

    /** The history entry [by] steps from the one shown; null when there is none, or no page yet. */
    private fun entry(by: Int): JsonObject? = Chromium.pages[real]?.let { page ->
        val (index, entries) = history(page)
        entries.getOrNull(index + by)
    }

    /**
     * The tab's history: the index of the entry shown, and the entries. The blank page the tab was opened at
     * is none of them, as a new WebView's first page has nothing behind it.
     */
    private fun history(page: CdpSession): Pair<Int, List<JsonObject>> = runBlocking {
        val history = page.send("Page.getNavigationHistory")
        val entries = history["entries"]!!.jsonArray.map { it.jsonObject }
        val blank = if (entries.firstOrNull()?.get("url")?.jsonPrimitive?.content == "about:blank") 1 else 0
        history["currentIndex"]!!.jsonPrimitive.int - blank to entries.drop(blank)
    }

    /** The main frame's request for [url], as a failed load names it. */
    private class MainFrame(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** A load's net error, as Chromium words it (net::ERR_...). */
    private class Failed(private val text: String) : WebResourceError() {
        override fun getErrorCode() = ERROR_UNKNOWN
        override fun getDescription(): CharSequence = text
    }
}

/** One headless Chromium for the test JVM, and a page of it for each WebView. */
object Chromium {
    val pages = ConcurrentHashMap<WebView, CdpSession>()
    /** Where the WebViews' scripts wait for their answers. */
    internal val scripts = CoroutineScope(Dispatchers.IO)
    /** The DevTools port and the browser's WebSocket path, from the DevToolsActivePort file. */
    private val active: List<String> by lazy {
        val dir = Files.createTempDirectory("chromium").toFile()
        val process = ProcessBuilder(
            "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--remote-debugging-port=0",
            "--user-data-dir=$dir", "about:blank",
        ).redirectErrorStream(true).redirectOutput(File(dir, "log.txt")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val portFile = File(dir, "DevToolsActivePort")
        repeat(200) { portFile.takeIf { it.exists() }?.readLines()?.takeIf { it.size >= 2 }?.let { return@lazy it }; Thread.sleep(50) }
        error("chromium did not start")
    }
    private val transport = CdpTransport {
        val s = Socket(InetAddress.getLoopbackAddress(), active[0].toInt())
        CdpStream(s.getInputStream(), s.getOutputStream()) { s.close() }
    }
    private val browser: CdpSession by lazy { runBlocking { CdpSession.connect(transport, "chromium", active[1], 10_000) } }

    /** The page of [view], opened on first use. */
    @Synchronized
    fun session(view: WebView): CdpSession = pages.getOrPut(view) {
        runBlocking {
            val id = browser.send("Target.createTarget", buildJsonObject { put("url", "about:blank") })["targetId"]!!.jsonPrimitive.content
            CdpSession.connect(transport, "chromium", "/devtools/page/$id", 10_000)
        }
    }

    /** [script] evaluated in [page], its value as JSON the way a WebView hands it to its callback. */
    suspend fun eval(page: CdpSession, script: String): String {
        val r = page.send("Runtime.evaluate", buildJsonObject { put("expression", script); put("returnByValue", true) })
        val result = r["result"] as? JsonObject ?: return "null"
        return result["value"]?.toString() ?: "null"
    }
}
