package com.pelberio.mika.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelberio.mika.R
import com.pelberio.mika.browser.BrowserFavorites
import com.pelberio.mika.browser.PageAskMode
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.browser.SiteLooks
import com.pelberio.mika.browser.StartPageModel
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.uistate.PageDialog
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageBackground

/** The in-app browser. With no page open it shows the start page (favorites and recent visits);
 *  with a page open it shows the page bar, the page itself, the ask surfaces and the bottom toolbar. */
@Composable
fun BrowserScreen(browser: UserBrowser, onBack: () -> Unit) {
    val context = LocalContext.current
    val page by browser.page.collectAsState()
    val dialog by browser.dialog.collectAsState()
    val notice by browser.notice.collectAsState()
    val registry by browser.sites.entries.collectAsState()
    val recentPages by browser.recent.entries.collectAsState()
    val edits by browser.favorites.edits.collectAsState()
    val looks by browser.looks.entries.collectAsState()
    // Null when the context chain holds no Activity; the host below then falls back to the
    // application context.
    val activity = remember(context) { context.findActivity() }
    var moreOpen by rememberSaveable { mutableStateOf(false) }

    // Each site's look, resolved from the stored looks for its host.
    val face: (String) -> SiteFace = remember(looks) { { host -> SiteLooks.faceOf(host, looks, browser.looks::iconFile) } }

    // The start page is ONE list mixing predefined and self-added favorites; the recent rows are
    // labelled with the same site faces.
    val siteFavorites = remember(edits, registry) { BrowserFavorites.combine(edits, registry) }
    val recentRows = remember(recentPages, looks) { StartPageModel.recentRows(recentPages, face = { face(it).name }) }

    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    // The coroutine scope the page chat runs in, tied to this composition.
    val scope = rememberCoroutineScope()
    // Built once per browser and given the application context, so the chat does not hold on to
    // the Activity across configuration changes.
    val chat = remember(browser) { PageChat(context.applicationContext, browser, scope) }
    // Keep the page chat pointed at the page that is currently open.
    val pageUrl = page?.url
    // Reruns on every URL change, including the change to null when the page closes, so the chat
    // never answers about a page that is gone.
    LaunchedEffect(pageUrl) { chat.onPage(pageUrl) }

    // ONE host for the screen's whole life, not one per page.
    val place = remember(browser, activity) { browser.newHost(activity ?: context.applicationContext) }
    // `place` is created on the Activity when one is found, else on the application context.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Observers added to a Lifecycle receive the events up to its current state, so a screen
    // already started still gets ON_START and calls `hostStarted` once at once.
    DisposableEffect(browser, place, lifecycle) {
        browser.openHost(place)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) browser.hostStarted(place)
        }
        lifecycle.addObserver(observer)
        onDispose {
            // Detaching the container before the observer goes keeps the host from holding a frame
            // of a disposed composition.
            browser.setContainer(place, null)
            lifecycle.removeObserver(observer)
            browser.closeHost(place, activity?.isChangingConfigurations == true)
        }
    }

    // While a page is open, the system back gesture is handed to the browser.
    BackHandler(enabled = page != null) { browser.systemBack() }

    // Each notice is shown once as a toast, then marked as shown.
    LaunchedEffect(notice) {
        // The effect is keyed on the notice value, so an identical text shows again only after the
        // notice has changed in between.
        notice?.let {
            toast(it)
            browser.noticeShown()
        }
    }

    PageBackground {
        // `page` is a delegated state property and cannot be smart-cast; the local copy keeps the
        // null check valid for the whole branch.
        val current = page
        if (current == null) {
            // With no page open the More sheet cannot be reached, so make sure it is closed.
            LaunchedEffect(Unit) { moreOpen = false }
            BrowserStart(
                sites = siteFavorites,
                recent = recentRows,
                face = face,
                onBack = onBack,
                onSubmit = { raw -> browser.submit(raw)?.let(::toast) },
                onOpenUrl = { url -> browser.open(url)?.let(::toast) },
                onOpenSite = { site -> browser.openFavorite(site)?.let(::toast) },
                onRemoveSite = { favorite ->
                    browser.favorites.remove(favorite.host)
                    toast(tr(R.string.browser_removed, face(favorite.host).name))
                },
                onAddHint = { toast(getBROWSER_ADD_HINT()) },
                onClearRecent = browser.recent::clear
            )
        } else {
            val pageHost = WebUrlPolicy.host(current.url)
            // A page that needs a login is gated only while the registry does not record that site
            // as logged in.
            val loginGate = current.loginFor != null && !BrowserFavorites.loggedIn(registry, current.loginFor)
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                BrowserPageBar(
                    page = current,
                    face = pageHost?.let(face),
                    onClose = browser::closePage,
                    onSubmit = { raw -> browser.submit(raw)?.let(::toast) },
                    onReload = browser::reload,
                    onStop = browser::stop
                )
                if (loginGate) LoginBanner(desktop = current.desktop, onDone = browser::confirmLogin)
                val askMode = chat.mode
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The page fills its own viewport; the ask surfaces overlay it.
                    AndroidView(
                        factory = { ctx ->
                            PageFrame(
                                ctx,
                                chat::touched,
                                { done ->
                                    // Read the page's selection, close the selection menu, and ask
                                    // about the selected text if there is any.
                                    browser.readSelection { selected ->
                                        done()
                                        // `done()` closes the selection menu first; a null
                                        // selection means nothing was selected, and then nothing
                                        // is asked.
                                        if (selected != null) chat.askAbout(selected)
                                    }
                                }
                            ).also { frame -> browser.setContainer(place, frame) }
                        },
                        modifier = Modifier.fillMaxSize().testTag("browser-page"),
                        onRelease = { browser.setContainer(place, null) }
                    )
                    PageAskOverlay(
                        chat = chat,
                        site = pageHost?.let(face)?.name ?: current.url,
                        pageTitle = current.title
                    )
                }
                // The ask bar is hidden on login pages; `imePadding` keeps it above the soft
                // keyboard.
                if (askMode == PageAskMode.Bar && current.loginFor == null) PageAskBar(chat, Modifier.imePadding())
                BrowserToolbar(
                    page = current,
                    onBackPage = browser::back,
                    onForward = browser::forward,
                    onHome = browser::home,
                    onShare = { share(context, current.url, current.title)?.let(::toast) },
                    onMore = { moreOpen = true }
                )
            }
            // `pageHost` is null for an unreadable page; the favorite toggle then does nothing.
            if (moreOpen) {
                // Checked against the combined list, so predefined favorites also count as
                // favorited.
                val favorited = pageHost != null && BrowserFavorites.contains(siteFavorites, pageHost)
                // The desktop toggle's toast reads `current.desktop` from before the switch, so a
                // page that was in desktop mode reports the switch to mobile.
                BrowserMoreSheet(
                    face = pageHost?.let(face),
                    host = pageHost,
                    favorite = favorited,
                    desktop = current.desktop,
                    onDismiss = { moreOpen = false },
                    onReload = browser::reload,
                    onCopy = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText(current.title.ifBlank { current.url }, current.url)
                        )
                        toast(tr(R.string.browser_link_copied))
                    },
                    onOpenOutside = { openOutside(context, current.url)?.let(::toast) },
                    onToggleFavorite = {
                        if (pageHost != null) {
                            // `favorited` is the value from when the sheet was composed, which is
                            // the state the user saw when tapping.
                            if (favorited) {
                                browser.favorites.remove(pageHost)
                                toast(tr(R.string.browser_unfavorited))
                            } else {
                                browser.favorites.add(pageHost)
                                toast(tr(R.string.browser_favorited))
                            }
                        }
                    },
                    onToggleDesktop = {
                        browser.setDesktop(!current.desktop)
                        toast(
                            if (current.desktop) tr(R.string.browser_switched_mobile)
                            else tr(R.string.browser_switched_desktop)
                        )
                    }
                )
            }
        }
    }
    // An in-page dialog is shown in a themed dialog of its own.
    dialog?.let { pageDialog ->
        PageDialogBox(pageDialog) { ok, text -> browser.answerDialog(ok, text) }
    }
}

/** Hand the current page to another app's share sheet, with the title as subject when there is one. */
private fun share(context: Context, url: String, title: String): String? {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    if (title.isNotBlank()) {
        send.putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TITLE, title)
    }
    return try {
        // Each helper returns null on success or a notice for the caller to toast; no share target
        // leads to the notice instead of a crash.
        context.startActivity(Intent.createChooser(send, null))
        null
    } catch (_: ActivityNotFoundException) {
        tr(R.string.browser_no_share_app)
    }
}

/** Open the page in whichever app handles a browsable VIEW of it; returns a notice on failure. */
private fun openOutside(context: Context, url: String): String? = try {
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
    )
    null
} catch (_: ActivityNotFoundException) {
    tr(R.string.browser_no_other_browser)
}

/** The themed replacement for a web page's own alert/confirm/prompt/beforeunload dialogs. */
@Composable
private fun PageDialogBox(dialog: PageDialog, answer: (Boolean, String?) -> Unit) {
    // Keyed on the dialog, so each new dialog starts from its own default text, or empty when it
    // has none.
    var input by remember(dialog) { mutableStateOf(dialog.defaultText ?: "") }
    // Dialog kinds are matched as literal strings: "beforeunload", "prompt" and "alert".
    val leaving = dialog.kind == "beforeunload"
    MikaDialog(
        onDismissRequest = { answer(false, null) },
        title = {
            Text(if (leaving) tr(R.string.browser_leave_q) else tr(R.string.browser_page_says))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (dialog.message.isNotBlank()) Text(dialog.message)
                // A leave dialog with an empty message still needs a body.
                if (leaving && dialog.message.isBlank()) Text(tr(R.string.browser_leave_body))
                if (dialog.kind == "prompt") {
                    TextField(
                        value = input,
                        onValueChange = { input = it },
                        singleLine = true
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                answer(
                    true,
                    if (dialog.kind == "prompt") input else null
                )
            }) {
                Text(if (leaving) tr(R.string.browser_leave) else tr(R.string.browser_ok))
            }
        },
        // An alert has only one button.
        dismissButton = if (dialog.kind != "alert") {
            {
                // Cancel answers exactly like dismissing the dialog, so the page cannot tell the
                // two apart.
                TextButton(onClick = { answer(false, null) }) {
                    Text(tr(R.string.browser_cancel))
                }
            }
        } else null
    )
}
