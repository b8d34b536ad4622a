package com.pelberio.mika.cap.web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.cap.web.cdp.WebDevtools
import com.pelberio.mika.core.cap.web.DialogAnswer
import com.pelberio.mika.core.cap.web.ExternalLink
import com.pelberio.mika.core.uistate.PageDialog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One of the agent's tabs: a WebView and what its page callbacks last reported, which the web
 * screen reads after each load.
 */
class WebTab(
    context: Context,
    val id: String,
    val devtools: WebDevtools = WebDevtools.of(context),
    private val assetLoaders: List<WebViewAssetLoader> = emptyList(),
    /** Told the host of each http(s) page that finished loading. */
    private val onVisit: ((String) -> Unit)? = null,
) {
    val view: WebView = WebView(context)

    /** The page's open JavaScript dialog, waiting for an answer. */
    val dialogs = Dialogs()

    private val proxyAuth = WebProxyAuth()

    /** The renderer went away; the view is of no further use. */
    @Volatile var crashed: Boolean = false
        private set
    @Volatile var destroyed: Boolean = false
        private set
    @Volatile var loading: Boolean = false
        private set
    /** The last load reached onPageFinished (with or without an error). */
    @Volatile var lastLoadFinished: Boolean = false
        private set
    /** The main frame's network error of the last load, e.g. "net::ERR_CLEARTEXT_NOT_PERMITTED". */
    @Volatile var mainFrameError: String? = null
        private set
    /** The main frame's HTTP error status (400 and up) of the last load. */
    @Volatile var httpErrorStatus: Int? = null
        private set
    /** The last load handed its address to the download listener instead of showing a page. */
    @Volatile var loadBecameDownload: Boolean = false
        private set
    /** The last link the page opened that no web page can show (intent:, mailto:, market: ...). */
    @Volatile var lastExternalLink: ExternalLink? = null
        private set

    /** Files staged for the page's next file chooser, and whether a chooser took them. */
    @Volatile private var pickerFiles: Array<Uri>? = null
    @Volatile var pickerHanded: Boolean = false
        private set

    @Volatile private var navigation = CompletableDeferred<Unit>()

    init {
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = Client()
        view.webChromeClient = Chrome()
    }

    /** Loads [url] and waits up to [timeoutMs] for the page to finish. */
    suspend fun load(url: String, timeoutMs: Long) {
        devtools.beforeLoad(this, url)
        val done = withContext(Dispatchers.Main) {
            lastLoadFinished = false
            mainFrameError = null
            httpErrorStatus = null
            loadBecameDownload = false
            lastExternalLink = null
            CompletableDeferred<Unit>().also {
                navigation = it
                view.loadUrl(url)
            }
        }
        withTimeoutOrNull(timeoutMs) { done.await() }
    }

    /** The download listener took the address of a load. */
    internal fun markDownload() {
        if (loading || !lastLoadFinished) loadBecameDownload = true
        notifyNavigation()
    }

    /** Main thread: the page's next file chooser gets [files]. */
    fun openPicker(files: List<Uri>) {
        pickerFiles = files.toTypedArray()
        pickerHanded = false
    }

    /** Main thread: whether a chooser took the staged files; unclaimed ones are dropped. */
    fun takePickerHanded(): Boolean = pickerHanded.also {
        pickerFiles = null
        pickerHanded = false
    }

    /** Wakes a [load] waiting on a navigation that fires no page load (history back). */
    fun notifyNavigation() {
        navigation.complete(Unit)
    }

    /** Main thread. */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        view.destroy()
        notifyNavigation()
    }

    private inner class Client : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            loading = true
            proxyAuth.onPageStarted()
            devtools.onPageStarted(this@WebTab, url)
        }

        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) {
            val credentials = proxyAuth.credentialsFor(host)
            if (credentials != null) handler.proceed(credentials.first, credentials.second) else handler.cancel()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            loading = false
            lastLoadFinished = true
            url?.takeIf { it.startsWith("http") }?.let(WebUrlPolicy::host)?.let { onVisit?.invoke(it) }
            notifyNavigation()
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            assetLoaders.firstNotNullOfOrNull { it.shouldInterceptRequest(request.url) }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            val scheme = url.scheme?.lowercase()
            if (scheme == "http" || scheme == "https" || scheme == "about" || scheme == "data" || scheme == "blob") return false
            // Another app's address: remembered for the navigation's result, never opened here.
            val pkg = if (scheme == "intent") runCatching { Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME).`package` }.getOrNull() else null
            lastExternalLink = ExternalLink(url.toString(), pkg)
            return true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) mainFrameError = error.description?.toString()
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (request.isForMainFrame) httpErrorStatus = errorResponse.statusCode
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            crashed = true
            loading = false
            notifyNavigation()
            return true
        }
    }

    private inner class Chrome : WebChromeClient() {
        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
            dialogs.open(PageDialog("alert", message.orEmpty(), null), result)

        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
            dialogs.open(PageDialog("confirm", message.orEmpty(), null), result)

        override fun onJsPrompt(view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean =
            dialogs.open(PageDialog("prompt", message.orEmpty(), defaultValue), result)

        override fun onJsBeforeUnload(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
            dialogs.open(PageDialog("beforeunload", message.orEmpty(), null), result)

        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
            val files = pickerFiles
            pickerFiles = null
            // With nothing staged the chooser is refused: the agent's page has no user to pick.
            if (files == null) {
                callback.onReceiveValue(null)
                return true
            }
            callback.onReceiveValue(files)
            pickerHanded = true
            return true
        }
    }

    /** The JavaScript dialog the page opened; it stays open until [answer]. */
    class Dialogs {
        @Volatile var current: PageDialog? = null
            private set
        private var result: JsResult? = null

        internal fun open(dialog: PageDialog, pending: JsResult): Boolean {
            synchronized(this) {
                result?.cancel()
                current = dialog
                result = pending
            }
            return true
        }

        /** Accepts or dismisses the open dialog; [text] answers a prompt. */
        fun answer(accept: Boolean, text: String?): DialogAnswer {
            val (dialog, pending) = synchronized(this) {
                val d = current ?: return DialogAnswer.NoDialog
                current = null
                (d to result).also { result = null }
            }
            val prompt = pending as? JsPromptResult
            when {
                !accept -> pending?.cancel()
                prompt != null -> prompt.confirm(text ?: dialog.defaultText.orEmpty())
                else -> pending?.confirm()
            }
            return DialogAnswer.Answered(dialog, textIgnored = text != null && prompt == null)
        }
    }

    companion object {
        fun cookieManager(): CookieManager = CookieManager.getInstance()
    }
}
