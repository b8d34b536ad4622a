package com.pelberio.mika.core.cap.web

/**
 * 一个外链，以及要用来打开它的 App 包名（可为 null）。
 */
data class ExternalLink(val url: String, val packageName: String?)
