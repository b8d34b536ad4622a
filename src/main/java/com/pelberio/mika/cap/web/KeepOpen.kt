package com.pelberio.mika.cap.web

/**
 * The tab's current url and title. Main-thread reads.
 */
internal fun keepOpenInfo(tab: WebTab): Pair<String?, String?> =
    tab.view.url to tab.view.title
