package com.pelberio.mika.ui

import com.pelberio.mika.cap.web.SiteEntry

/** The web logins page: the [sites] Mika's browser holds data for, and what signing in and out does. */
class WebSitesState(
    entries: List<SiteEntry>,
    sign: ((String) -> Unit)?,
    revoke: (String) -> Unit,
    revokeAll: () -> Unit,
) {
    val sites: List<SiteEntry> = entries
    /** Opens a site's login; null when there is no way to. */
    val onOpenLogin: ((String) -> Unit)? = sign
    val onLogout: (String) -> Unit = revoke
    val onLogoutAll: () -> Unit = revokeAll
}
