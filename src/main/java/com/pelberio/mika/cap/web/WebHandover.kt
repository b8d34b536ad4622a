package com.pelberio.mika.cap.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.pelberio.mika.R
import com.pelberio.mika.takeover.HandoverActivity

/**
 * Hands an agent's page to the user: its WebView leaves the off-screen host for a screen of its
 * own, with the takeover's choices under it, and goes back to the host at [end].
 * [showLogin] opens a site on the same screen for the user alone, to sign in for Mika.
 */
object WebHandover {
    /** The user's choices on the handover screen. */
    enum class Action { HandBack, FinishedMyself, Skip }

    private class Session(
        val tab: WebTab?,
        val host: WebHost?,
        val message: String?,
        val waitKey: Int,
        val actions: ((Action) -> Unit)?,
        val currentKey: () -> Int,
    ) {
        @Volatile var touches = 0
        @Volatile var screen: Activity? = null
    }

    @Volatile private var session: Session? = null

    /** Whether a page (or the sign-in page) is on the handover screen now. */
    val busy: Boolean get() = session != null

    /** Shows [tab] to the user for [reason]; false when another page is already handed over. */
    fun show(
        context: Context,
        tab: WebTab,
        host: WebHost,
        reason: String,
        message: String?,
        waitKey: Int,
        taskId: String,
        actions: (Action) -> Unit,
        currentKey: () -> Int,
    ): Boolean {
        if (tab.destroyed || tab.crashed) return false
        synchronized(this) {
            if (session != null) return false
            session = Session(tab, host, message ?: reason, waitKey, actions, currentKey)
        }
        open(context, null, taskId)
        return true
    }

    /** Takes the page back into its host; what the user did there, or null when nothing was handed over. */
    fun end(loggedIn: Boolean, registry: SiteRegistry, tab: WebTab): HandoverActivity? {
        val s = synchronized(this) { session?.takeIf { it.tab === tab }?.also { session = null } } ?: return null
        val screen = s.screen
        screen?.runOnUiThread { screen.finish() }
        tab.view.post {
            if (!tab.destroyed) s.host?.show(tab.view)
        }
        if (loggedIn && !tab.destroyed) {
            LoginProbe.probe(tab) { site, state -> if (state == LoginState.SignedIn) registry.markLoggedIn(site) }
        }
        return HandoverActivity(s.touches, tab.view.title?.takeIf { it.isNotBlank() })
    }

    /** Opens https://[host] for the user to sign in; the site is marked signed in when they are done. */
    fun showLogin(context: Context, host: String) {
        synchronized(this) {
            if (session != null) return
            session = Session(null, null, null, 0, null) { 0 }
        }
        open(context, "https://$host", null)
    }

    private fun open(context: Context, url: String?, taskId: String?) {
        context.startActivity(
            Intent(context, WebHandoverScreen::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TASK, taskId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** The screen showing the handed page or the sign-in page. */
    class WebHandoverScreen : Activity() {
        private var own: WebTab? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val s = session ?: return finish()
            s.screen = this
            val url = intent.getStringExtra(EXTRA_URL)
            val tab = s.tab ?: WebTab(this, "login").also { own = it }
            (tab.view.parent as? ViewGroup)?.removeView(tab.view)
            val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            s.message?.let { root.addView(TextView(this).apply { text = it; setPadding(32, 24, 32, 24) }) }
            val page = object : FrameLayout(this) {
                override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                    if (ev.actionMasked == MotionEvent.ACTION_DOWN) s.touches++
                    return false
                }
            }
            page.addView(tab.view, FrameLayout.LayoutParams(-1, -1))
            root.addView(page, LinearLayout.LayoutParams(-1, 0, 1f))
            val bar = LinearLayout(this).apply { gravity = Gravity.END }
            if (s.actions == null) {
                bar.addView(button(R.string.browser_login_done) { finishLogin(tab) })
            } else {
                bar.addView(button(R.string.action_skip) { choose(s, Action.Skip) })
                bar.addView(button(R.string.action_finished_myself) { choose(s, Action.FinishedMyself) })
                bar.addView(button(R.string.action_hand_back) { choose(s, Action.HandBack) })
            }
            root.addView(bar)
            setContentView(root)
            if (url != null) tab.view.loadUrl(url)
        }

        private fun button(text: Int, onClick: () -> Unit) =
            Button(this).apply { setText(text); setOnClickListener { onClick() } }

        // A choice counts only while its takeover is still the one waiting.
        private fun choose(s: Session, action: Action) {
            if (s.currentKey() == s.waitKey) s.actions?.invoke(action)
        }

        private fun finishLogin(tab: WebTab) {
            val registry = WebSites.registry(this)
            if (tab.view.url?.startsWith("http") != true) return finish()
            LoginProbe.probe(tab) { site, state ->
                if (state == LoginState.SignedIn) registry.markLoggedIn(site)
                finish()
            }
        }

        override fun onDestroy() {
            val s = session
            if (s != null && s.screen === this && s.tab == null) synchronized(WebHandover) { session = null }
            own?.let {
                (it.view.parent as? ViewGroup)?.removeView(it.view)
                it.destroy()
            }
            super.onDestroy()
        }
    }

    private const val EXTRA_URL = "url"
    private const val EXTRA_TASK = "task"
}
