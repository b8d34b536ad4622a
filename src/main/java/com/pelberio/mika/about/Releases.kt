/*
 * Turns a GitHub latest-release response into a ReleaseInfo, choosing one APK asset to match the
 * device ABI, and converts ReleaseInfo to and from a flat JSON object. fromGitHub parses the text
 * and hands the asset list to pickApk. toJson leaves out null fields, and fromJson reads them
 * back, returning null instead of throwing when version is missing.
 */
package com.pelberio.mika.about

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * 从 GitHub latest release 的 JSON 里提取升级所需信息(APK 下载地址/大小/哈希),并可与 JSON 互相转换
 */
object Releases {

  private val json = Json { ignoreUnknownKeys = true }

  /** 解析 GitHub releases/latest 响应;缺 tag_name 时抛错 */
  fun fromGitHub(text: String, deviceAbis: List<String> = emptyList()): ReleaseInfo {
    val obj = json.parseToJsonElement(text).jsonObject
    val tag = obj.str("tag_name") ?: error("no tag_name")
    val apk = (obj["assets"] as? JsonArray)?.jsonArray
      ?.let { assets -> pickApk(assets.map { it.jsonObject }, deviceAbis) }
    // A blank or missing name falls back to the normalized tag. The date keeps the first ten
    // characters of published_at and is dropped when the value is shorter.
    return ReleaseInfo(
      version = AppVersion.normalize(tag),
      name = obj.str("name")?.ifBlank { null } ?: AppVersion.normalize(tag),
      notes = obj.str("body").orEmpty().trim(),
      date = obj.str("published_at")?.take(10)?.takeIf { it.length == 10 },
      pageUrl = obj.str("html_url") ?: "https://releases.example/releases/tag/$tag",
      apkUrl = apk?.str("browser_download_url"),
      apkSize = apk?.strOrNumber("size")?.toLongOrNull(),
      apkDigest = apk?.str("digest"),
    )
  }

  /** 优先选与设备 ABI 对应的 APK;都没有时退到不带 ABI 后缀的通用 APK */
  private fun pickApk(assets: List<JsonObject>, deviceAbis: List<String>): JsonObject? {
    // Only assets whose name ends in .apk, in any case, are kept, so the later name!! calls cannot
    // fail.
    val apks = assets.filter { it.str("name")?.endsWith(".apk", ignoreCase = true) == true }
    // Device ABIs are tried in order; arm64-v8a needs a name ending in "-arm64.apk". Without a
    // match, the first APK carrying no known ABI suffix is used, else null.
    return deviceAbis.firstNotNullOfOrNull { abi ->
      ABI_APK_SUFFIX[abi]?.let { suffix ->
        apks.firstOrNull { it.str("name")!!.endsWith("-$suffix.apk", ignoreCase = true) }
      }
    } ?: apks.firstOrNull { apk ->
      ABI_APK_SUFFIX.values.none { apk.str("name")!!.endsWith("-$it.apk", ignoreCase = true) }
    }
  }

  private val ABI_APK_SUFFIX = mapOf(
    "arm64-v8a" to "arm64",
  )

  fun toJson(r: ReleaseInfo): JsonObject = buildJsonObject {
    put("version", r.version)
    put("name", r.name)
    put("notes", r.notes)
    r.date?.let { put("date", it) }
    put("pageUrl", r.pageUrl)
    r.apkUrl?.let { put("apkUrl", it) }
    // apkSize is written as a JSON number, so fromJson reads it through strOrNumber, because str
    // accepts only string primitives.
    r.apkSize?.let { put("apkSize", it) }
    r.apkDigest?.let { put("apkDigest", it) }
  }

  /**
   * A missing version makes the !! throw, and runCatching turns that into a null result.
   */
  fun fromJson(o: JsonObject): ReleaseInfo? = runCatching {
    ReleaseInfo(
      version = o.str("version")!!,
      name = o.str("name") ?: o.str("version")!!,
      notes = o.str("notes").orEmpty(),
      date = o.str("date"),
      pageUrl = o.str("pageUrl") ?: "https://releases.example/releases",
      apkUrl = o.str("apkUrl"),
      apkSize = o.strOrNumber("apkSize")?.toLongOrNull(),
      apkDigest = o.str("apkDigest"),
    )
  }.getOrNull()

  private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

  /**
   * Unlike str, this also accepts numbers. A JSON null gives the text "null", which toLongOrNull
   * then turns into null.
   */
  private fun JsonObject.strOrNumber(key: String): String? =
    (this[key] as? JsonPrimitive)?.content
}
