/*
 * Keeps the user's manual edits to the browser's frequent-sites list in a JSON file: pinned hosts,
 * plus hidden site keys. It merges those edits with a site registry. The edits are loaded once at
 * construction into a StateFlow. add and remove are synchronized on the instance; each builds a
 * new FavoriteEdits from the current value and passes it to save, which publishes it first and
 * then writes the file. The companion helpers all compare hosts by siteKey, so hosts under one
 * registrable domain count as one site.
 */
package com.pelberio.mika.browser

import com.pelberio.mika.cap.web.SiteEntry
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * 浏览器常用站点 = 站点登记表 ∪ 用户手动改动（pinned 钉上的域名 + hidden 按主域隐藏）。
 * 手动改动存 browser_favorites.json；add / remove 串行化。
 * UI 经 [combine] 出最终列表（按主域去重）。
 */
class BrowserFavorites(dir: File) {

    private val file = File(dir, FILE)
    private val _edits = MutableStateFlow(load())
    val edits: StateFlow<FavoriteEdits> = _edits.asStateFlow()

    /** 手动加自选（按主域去重，不限数量）；若该主域先前被隐藏则一并解除。*/
    @Synchronized
    fun add(host: String) {
        val h = norm(host) ?: return
        val k = siteKey(h)
        val cur = _edits.value
        // Any pin with the same key is dropped before h is appended, so re-adding a site moves it
        // to the end of pinned.
        save(FavoriteEdits(
            pinned = cur.pinned.filterNot { siteKey(it) == k } + h,
            hidden = cur.hidden - k,
        ))
    }

    /** 删：从自选钉上除名，并把该主域加进隐藏（即使今后又登录了也不再出现）。*/
    @Synchronized
    fun remove(host: String) {
        val h = norm(host) ?: return
        val k = siteKey(h)
        val cur = _edits.value
        // The key is hidden even if it was never pinned, which removes its registry entries from
        // combine.
        save(FavoriteEdits(
            pinned = cur.pinned.filterNot { siteKey(it) == k },
            hidden = cur.hidden + k,
        ))
    }

    private fun load(): FavoriteEdits {
        if (!file.isFile) return FavoriteEdits()
        return try {
            // Non-object JSON gives empty edits, and readStrings skips non-string items and items
            // that norm rejects.
            val o = Json.parseToJsonElement(file.readText()) as? JsonObject ?: return FavoriteEdits()
            FavoriteEdits(
                pinned = o.readStrings("pinned").distinct(),
                hidden = o.readStrings("hidden").toSet(),
            )
        } catch (e: SerializationException) {    // 损坏的收藏文件 → 当作无改动
            FavoriteEdits()
        }
    }

    private fun save(edits: FavoriteEdits) {
        _edits.value = edits      // 先更新 StateFlow：显示不等 IO
        file.parentFile?.mkdirs()
        val text = buildJsonObject {
            put("pinned", JsonArray(edits.pinned.map { JsonPrimitive(it) }))
            put("hidden", JsonArray(edits.hidden.sorted().map { JsonPrimitive(it) }))     // 按升序写入
        }.toString()
        // The text goes to a sibling .tmp file first and is then renamed onto the target.
        val tmp = File(file.parentFile, "$FILE.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {     // 重命名失败 → 直接写目标文件
            file.writeText(text)
            tmp.delete()
        }
    }

    private fun JsonObject.readStrings(key: String): List<String> =
        ((this[key] as? JsonArray).orEmpty())
            .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.let(::norm) }

    companion object {
        private const val FILE = "browser_favorites.json"

        /** [combine] 默认最多返回的站点数。*/
        const val LIMIT = 11

        /** 主域 = [WebUrlPolicy.registrable]（null→原 host）。去重与隐藏均据此。*/
        fun siteKey(host: String): String = WebUrlPolicy.registrable(host) ?: host

        /** 合成最终常用列表：① 自选钉 → ② 登记表中未隐藏的主域（组内取 host 最短的一个作代表）。
         *  钉与登记表按主域去重（钉在前）；登录态按主域下任一 host 为准；超 [limit] 截断。 */
        fun combine(edits: FavoriteEdits, registry: List<SiteEntry>, limit: Int = LIMIT): List<FavoriteSite> {
            val byKey = linkedMapOf<String, MutableList<SiteEntry>>()
            // Registry entries are grouped by site key, keeping first-seen order.
            registry.forEach { byKey.getOrPut(siteKey(it.host)) { mutableListOf() }.add(it) }
            fun loggedKey(k: String) = byKey[k].orEmpty().any { it.loggedInByUser }
            val result = linkedMapOf<String, FavoriteSite>()
            // Pins come first, in pin order; a later pin sharing a key is skipped, and hidden
            // never applies to pins.
            edits.pinned.forEach { pin -> val k = siteKey(pin); if (k !in result) result[k] = FavoriteSite(pin, loggedKey(k)) }
            registry.forEach { e ->
                val k = siteKey(e.host)
                // byKey[k] always contains e, so minBy has input; on equal lengths, the earliest
                // entry wins.
                if (k !in result && k !in edits.hidden) result[k] = FavoriteSite(byKey[k].orEmpty().minBy { it.host.length }.host, loggedKey(k))
            }
            // For example, 3 pins plus 10 unhidden registry keys give 13 entries, which are cut to
            // 11.
            return result.values.take(limit)
        }

        /** [host] 的主域下有用户登录过的站点 → true（与 [combine] 共用 [siteKey] 规则）。 */
        fun loggedIn(registry: List<SiteEntry>, host: String): Boolean {
            val k = siteKey(host)
            return registry.any { it.loggedInByUser && siteKey(it.host) == k }
        }

        /** [host] 的主域已在常用列表里 → true（与 [combine] 同 [siteKey]）。 */
        fun contains(sites: List<FavoriteSite>, host: String): Boolean {
            val k = siteKey(host)
            return sites.any { siteKey(it.host) == k }
        }

        /** 规范化 host：空白 → null；无协议时补 https:// 后交给 WebUrlPolicy.host。*/
        private fun norm(host: String): String? {
            val t = host.trim()
            if (t.isEmpty()) return null
            // WebUrlPolicy.host may still return null, in which case add and remove do nothing.
            return WebUrlPolicy.host(if ("://" in t) t else "https://$t")
        }
    }
}
