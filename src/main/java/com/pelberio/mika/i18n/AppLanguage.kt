package com.pelberio.mika.i18n

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import java.util.Locale

/** The languages Settings offers; [System] follows the device. */
enum class AppLanguage(private val fixedTag: String?, val speechTag: String?) {
    System(null, null),
    SimplifiedChinese("zh-CN", "zh-CN"),
    TraditionalChinese("zh-TW", "zh-TW"),
    Arabic("ar", "ar-SA"),
    English("en", "en-US"),
    Japanese("ja", "ja-JP"),
    Korean("ko", "ko-KR"),
    Spanish("es", "es-ES"),
    Portuguese("pt", "pt-BR"),
    Russian("ru", "ru-RU"),
    Indonesian("id", "id-ID");

    /** BCP-47 tag of the language shown; the device's own for [System]. */
    val tag: String get() = locale().toLanguageTag()

    /** ISO language code ("zh" for both Chinese). */
    val language: String get() = modernCode(locale().language)

    fun locale(): Locale = fixedTag?.let(Locale::forLanguageTag) ?: Resources.getSystem().configuration.locales[0]

    companion object {
        private const val PREFS = "app_language"
        private const val KEY = "language"

        fun current(context: Context): AppLanguage =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
                ?.let { saved -> entries.firstOrNull { it.name == saved } } ?: System

        /** Saves the choice and recreates the activity so its base context is wrapped again. */
        fun set(context: Context, language: AppLanguage) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, language.name).commit()
            var c: Context? = context
            while (c is ContextWrapper && c !is Activity) c = c.baseContext
            (c as? Activity)?.recreate()
        }

        /** [base] with the saved language applied (locale and layout direction); unchanged for [System]. */
        fun wrap(base: Context): Context {
            val language = current(base)
            if (language == System) return base
            val config = Configuration(base.resources.configuration)
            config.setLocale(language.locale())
            return base.createConfigurationContext(config)
        }

        fun resources(context: Context): Resources = wrap(context).resources

        /** Legacy ISO 639 codes Java still hands out, mapped to the current ones. */
        fun modernCode(code: String): String = when (code) {
            "iw" -> "he"
            "in" -> "id"
            "ji" -> "yi"
            else -> code
        }
    }
}

@Volatile private var appContext: Context? = null
@Volatile private var localized: Pair<AppLanguage, Context>? = null

/** Called once by the app at start so [tr] works where no Context is at hand. */
fun initI18n(context: Context) {
    appContext = context.applicationContext ?: context
    localized = null
}

private fun context(): Context {
    val app = checkNotNull(appContext) { "initI18n was not called" }
    val language = AppLanguage.current(app)
    localized?.let { (l, c) -> if (l == language) return c }
    return AppLanguage.wrap(app).also { localized = language to it }
}

fun tr(@StringRes id: Int, vararg args: Any?): String =
    if (args.isEmpty()) context().getString(id) else context().getString(id, *args)

fun trPlural(@PluralsRes id: Int, count: Int): String = context().resources.getQuantityString(id, count, count)

/** The locale the UI is shown in. */
fun uiLocale(): Locale = context().resources.configuration.locales[0]
