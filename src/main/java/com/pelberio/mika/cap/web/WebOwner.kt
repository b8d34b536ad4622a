package com.pelberio.mika.cap.web

import android.content.Context
import com.pelberio.mika.cap.web.cdp.WebDevtools

/** The app-wide web pieces, held by the application. */
interface WebOwner {
    val webDevtools: WebDevtools
    val pageKeeper: PageKeeper

    companion object {
        fun of(context: Context): WebOwner = context.applicationContext as WebOwner
    }
}
