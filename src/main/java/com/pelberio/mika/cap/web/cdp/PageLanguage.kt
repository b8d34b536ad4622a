/*
 * Builds language-related Chrome DevTools Protocol override parameters from a BCP 47 tag. The tag
 * becomes an Accept-Language string, which is either merged into an existing override object or
 * placed in a user-agent override.
 */
package com.pelberio.mika.cap.web.cdp

import com.pelberio.mika.i18n.AppLanguage
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 构造与网页语言相关的 CDP 覆写参数（Accept-Language、UA 覆写）。
 */
internal object PageLanguage {
    /** 由 BCP 47 标签得到 Accept-Language：带国家/地区时为 "语言-地区,语言"，否则仅语言；无语言部分时原样返回标签。 */
    fun acceptLanguage(tag: String): String {
        val locale = Locale.forLanguageTag(tag)
        // Locale yields an empty language for tags it cannot parse, and the inline lambda's return
        // then exits the function with the raw tag.
        val lang = locale.language.ifEmpty { return tag }
        val modern = AppLanguage.modernCode(lang)
        // For "pt-BR" with modern code M, this gives "M-BR,M", with the region-specific entry
        // listed before the bare language.
        return if (locale.country.isEmpty()) modern else "$modern-${locale.country},$modern"
    }

    /** 在覆写参数中附加 acceptLanguage 并返回合并后的新对象（acceptLanguage 为 null 时原样返回）。 */
    fun withLanguage(override: JsonObject, acceptLanguage: String?): JsonObject =
        if (acceptLanguage != null) JsonObject(override + ("acceptLanguage" to JsonPrimitive(acceptLanguage))) else override

    /**
     * 构造 UA 覆写参数：UA 非空且有语言时携带 UA、语言及可选的 userAgentMetadata；
     * 否则只给出空的 userAgent。
     */
    fun mobileOverride(defaultUa: String, metadata: JsonObject?, acceptLanguage: String?): JsonObject {
        return buildJsonObject {
            // Both values are required; otherwise the metadata is dropped even when supplied.
            if (acceptLanguage != null && defaultUa.isNotEmpty()) {
                put("userAgent", defaultUa)
                put("acceptLanguage", acceptLanguage)
                metadata?.let { put("userAgentMetadata", it) }
            } else {
                // 缺少 UA 或语言时回退为空 userAgent
                put("userAgent", "")
            }
        }
    }
}
