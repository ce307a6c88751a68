/*
 * Keeps the app's language code in localData, falling back to RU when none is stored, and applies
 * it to Android resources. setLang stores the code first and then calls updateResources, which
 * reads it back through lang, so that order matters.
 */
package by.pribevia.mybeltelecom.data

import android.content.Context
import android.content.res.Configuration
import by.pribevia.mybeltelecom.App
import by.pribevia.mybeltelecom.localData
import java.util.Locale

const val RU = "ru"
const val BY = "by"
const val EN = "en"

class LocaleManager(private val context: Context) {

    val locale: Locale
        get() = Locale(lang)

    val lang: String
        get() = localData?.locale?.let { it } ?: RU

    val langForView: String
        get() {
            val lang = lang
            // Any code other than BY, EN included, shows the Russian label.
            when (lang) {
                RU -> return localData.getStringForLayoutByKey("s_rus")
                BY -> return localData.getStringForLayoutByKey("s_bel")
                else -> return localData.getStringForLayoutByKey("s_rus")
            }
        }

    fun setLang(lang: String) {
        localData.locale = lang
        updateResources(context)
    }

    /**
     * Copies the context's current configuration with the stored locale, applies it to that
     * context's resources and returns a context built from it. On any exception it returns a
     * context made from a blank Configuration.
     */
    fun updateResources(context: Context): Context {
        var mContext: Context
        try {
            App.localData = LocalData

            val language = lang
            val locale = Locale(language)
            Locale.setDefault(locale)

            val res = context.resources
            val config = Configuration(res.configuration)
            config.setLocale(locale)
            config.locale = locale
            res.updateConfiguration(config, res.displayMetrics)
            mContext = context.createConfigurationContext(config)
        } catch (e: Exception) {
            e.printStackTrace()
            mContext = context.createConfigurationContext(Configuration())
        }

        return mContext
    }
}
