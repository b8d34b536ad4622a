package com.pelberio.mika.ui

import android.content.Context
import android.content.Intent
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** The phone's browser for web sign-ins; the loopback page it is sent back to says how it went. */
class AndroidSignInBrowser(private val context: Context) : SignInBrowser {
    override fun open(url: String) = openInBrowser(context, url)

    override fun page(failure: String?): String {
        val text = failure ?: tr(R.string.signin_page_done)
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" " +
            "content=\"width=device-width\"></head><body><p>" + android.text.Html.escapeHtml(text) + "</p></body></html>"
    }

    override fun returnToApp() {
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            ?.let(context::startActivity)
    }
}
