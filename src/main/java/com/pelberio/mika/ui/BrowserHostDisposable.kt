package com.pelberio.mika.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.pelberio.mika.browser.PageHosts
import com.pelberio.mika.browser.UserBrowser

/**
 * When the browser screen leaves composition: stop observing the lifecycle and close the page
 * host, telling the browser whether the Activity is only changing configuration.
 */
class BrowserHostDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val browser: UserBrowser,
    private val host: PageHosts.Host<PageFrame, Context>,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before the host closes, so no lifecycle event reaches it
        // afterwards.
        lifecycle.removeObserver(observer)
        // A null activity counts as not changing configuration, so false is passed.
        browser.closeHost(host, activity?.isChangingConfigurations == true)
    }
}
