package com.pelberio.mika.browser

import android.graphics.Bitmap
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import java.io.File
import kotlin.math.absoluteValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The sites' icons the browser saw, one PNG per host in [dir]; [entries] maps each host to the time
 * its icon was written, so a face is redrawn when the icon changes.
 */
class SiteLooks(private val dir: File) {

    private val _entries = MutableStateFlow(
        dir.listFiles { f -> f.name.endsWith(ICON) }.orEmpty().associate { it.name.removeSuffix(ICON) to it.lastModified() }
    )
    val entries: StateFlow<Map<String, Long>> = _entries.asStateFlow()

    /** The saved icon of [site], or null when none was saved. */
    fun iconFile(site: String): File? = File(dir, site + ICON).takeIf { it.isFile }

    /** Saves the page's icon for [host]. */
    @Synchronized
    fun saveIcon(host: String, icon: Bitmap) {
        dir.mkdirs()
        val file = File(dir, host + ICON)
        val ok = runCatching { file.outputStream().use { icon.compress(Bitmap.CompressFormat.PNG, 100, it) } }.getOrDefault(false)
        if (ok) _entries.value = _entries.value + (host to file.lastModified())
    }

    companion object {
        private const val ICON = ".png"

        /** Letter-tile colours, picked by the host. */
        private val COLORS = longArrayOf(
            0xFF5B6CF9, 0xFF0A9F6E, 0xFFE0533D, 0xFFB0558F, 0xFF2F8FD8, 0xFFD88A1C, 0xFF6D59C9, 0xFF3A8F8F,
        )

        /** [host]'s face: named after its registered domain, with its icon when [looks] holds one. */
        fun faceOf(host: String, looks: Map<String, Long>, iconFile: (String) -> File?): SiteFace {
            val base = WebUrlPolicy.registrable(host)?.substringBefore('.') ?: host.removePrefix("www.")
            val name = base.replaceFirstChar { it.titlecase() }
            val at = looks[host]
            return SiteFace(
                name = name,
                initial = name.take(1).uppercase(),
                color = COLORS[host.hashCode().absoluteValue % COLORS.size],
                icon = at?.let { iconFile(host) },
                iconAtMs = at ?: 0L,
            )
        }
    }
}
