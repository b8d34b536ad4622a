package com.pelberio.mika.ui

/** Pages of the project site that the About page links to. */
object MikaRepo {
    private const val SITE = "https://project.example"
    const val DATA_SAFETY_URL = "$SITE/data-safety"
    const val PRIVACY_URL = "$SITE/privacy"
    const val LICENSE_INDEX_URL = "$SITE/licenses"
}
