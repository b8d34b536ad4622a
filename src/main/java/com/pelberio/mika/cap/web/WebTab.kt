package com.pelberio.mika.cap.web

import android.content.Context
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One of the agent's tabs: a WebView and what its page callbacks last reported, which the web
 * screen reads after each load.
 */
class WebTab(context: Context, val id: String) {
    val view: WebView = WebView(context)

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

    @Volatile private var navigation = CompletableDeferred<Unit>()

    init {
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = Client()
    }

    /** Loads [url] and waits up to [timeoutMs] for the page to finish. */
    suspend fun load(url: String, timeoutMs: Long) {
        val done = withContext(Dispatchers.Main) {
            lastLoadFinished = false
            mainFrameError = null
            httpErrorStatus = null
            CompletableDeferred<Unit>().also {
                navigation = it
                view.loadUrl(url)
            }
        }
        withTimeoutOrNull(timeoutMs) { done.await() }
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
        }

        override fun onPageFinished(view: WebView, url: String?) {
            loading = false
            lastLoadFinished = true
            notifyNavigation()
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

    companion object {
        fun cookieManager(): CookieManager = CookieManager.getInstance()
    }
}
