package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebUrlPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Whether the user looks signed in to a site after handing its page back. */
enum class LoginState { SignedIn, SignedOut, Unknown }

/**
 * Reads a tab after the user had it: a page still asking for a password is signed out; one
 * without a password field whose site holds cookies is signed in.
 */
object LoginProbe {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Reports the state for the tab's host to [done]; nothing for a page without a web host. */
    fun probe(tab: WebTab, done: (host: String, state: LoginState) -> Unit) {
        scope.launch {
            val url = tab.view.url?.takeIf { it.startsWith("http") } ?: return@launch
            val host = WebUrlPolicy.host(url) ?: return@launch
            val facts = runCatching { PageScript(tab).facts() }.getOrNull()
            val cookies = !WebTab.cookieManager().getCookie(url).isNullOrBlank()
            val state = when {
                facts == null -> LoginState.Unknown
                facts.passwordField -> LoginState.SignedOut
                cookies -> LoginState.SignedIn
                else -> LoginState.Unknown
            }
            done(host, state)
        }
    }
}
