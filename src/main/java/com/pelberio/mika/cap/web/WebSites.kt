package com.pelberio.mika.cap.web

import android.content.Context
import android.webkit.WebStorage
import android.webkit.WebViewDatabase
import java.io.File

/** The app's one record of the sites its browser holds data for, and signing out of them. */
object WebSites {
    @Volatile private var registry: SiteRegistry? = null

    fun registry(context: Context): SiteRegistry = registry ?: synchronized(this) {
        registry ?: SiteRegistry(File(context.applicationContext.filesDir, "web/sites.json")).also { registry = it }
    }

    fun login(context: Context): WebLogin = WebLogin(WebTab.cookieManager(), WebStorage.getInstance(), registry(context))

    fun logoutAll(context: Context) {
        login(context).logoutAll(database = WebViewDatabase.getInstance(context))
    }
}
