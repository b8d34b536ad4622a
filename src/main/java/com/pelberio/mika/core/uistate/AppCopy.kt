package com.pelberio.mika.core.uistate

/** An installed copy of an app under another user (work profile, clone). */
data class AppCopy(val packageName: String, val userId: Int) {
    /** The app's [base] label marked with the copy's user. */
    fun label(base: String): String = "$base (user $userId)"
}
