/*
 * Maps a site string to its icon file through SiteLooks, passing any null result straight through.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.browser.SiteLooks
import java.io.File

/** A site's icon file. */
internal class SiteIconFile(private val looks: SiteLooks) : (String) -> File? {
    override fun invoke(site: String): File? = looks.iconFile(site)
}
