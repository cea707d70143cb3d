/*
 * Keeps one language choice per app in a private SharedPreferences file and turns it into a
 * two-letter code from the fixed options list. Two keys record the choice, because a stored null
 * tag cannot tell "never chose" apart from "chose the device language". effectiveLanguage prefers
 * the stored tag, then the first configured locale, and normalize maps anything outside the list
 * to "en". A one-shot flag is set by requestReturnToSettings and is read and cleared by
 * consumeReturnToSettings.
 */
package com.example.meintv

import android.content.Context
import java.util.Locale

/**
 * Stores the user's language choice and resolves the language to use.
 */
object LanguageManager {

    private const val PREFS = "meintv_language"
    private const val KEY_SELECTED = "selected"
    private const val KEY_LANGUAGE = "language"
    private const val KEY_RETURN_TO_SETTINGS = "return_to_settings"

    data class LanguageOption(val tag: String?, val nativeName: String)

    // Languages are shown in their native spelling; a null tag means the device language.
    val options = listOf(
        LanguageOption(null, "Device language / Gerätesprache"),
        LanguageOption("bg", "Български"),
        LanguageOption("hr", "Hrvatski"),
        LanguageOption("cs", "Čeština"),
        LanguageOption("da", "Dansk"),
        LanguageOption("nl", "Nederlands"),
        LanguageOption("en", "English"),
        LanguageOption("et", "Eesti"),
        LanguageOption("fi", "Suomi"),
        LanguageOption("fr", "Français"),
        LanguageOption("de", "Deutsch"),
        LanguageOption("el", "Ελληνικά"),
        LanguageOption("hu", "Magyar"),
        LanguageOption("ga", "Gaeilge"),
        LanguageOption("it", "Italiano"),
        LanguageOption("lv", "Latviešu"),
        LanguageOption("lt", "Lietuvių"),
        LanguageOption("mt", "Malti"),
        LanguageOption("pl", "Polski"),
        LanguageOption("pt", "Português"),
        LanguageOption("ro", "Română"),
        LanguageOption("sk", "Slovenčina"),
        LanguageOption("sl", "Slovenščina"),
        LanguageOption("es", "Español"),
        LanguageOption("sv", "Svenska")
    )

    /**
     * Separate from selectedTag, which returns null both before any choice and after picking the
     * device language.
     */
    fun hasSelected(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SELECTED, false)

    fun selectedTag(context: Context): String? =
        prefs(context).getString(KEY_LANGUAGE, null)

    /**
     * Both keys go through one editor, so the flag and the tag change together; a null tag removes
     * the language key.
     */
    fun select(context: Context, tag: String?) {
        prefs(context).edit()
            .putBoolean(KEY_SELECTED, true)
            .putString(KEY_LANGUAGE, tag)
            .apply()
    }

    fun requestReturnToSettings(context: Context) {
        prefs(context).edit().putBoolean(KEY_RETURN_TO_SETTINGS, true).apply()
    }

    /**
     * Clears the flag once it has been read, so one request yields true once and every later call
     * yields false.
     */
    fun consumeReturnToSettings(context: Context): Boolean {
        val preferences = prefs(context)
        val requested = preferences.getBoolean(KEY_RETURN_TO_SETTINGS, false)
        if (requested) preferences.edit().remove(KEY_RETURN_TO_SETTINGS).apply()
        return requested
    }

    /**
     * A stored "pt-BR" gives "pt"; with no stored tag, a device locale of "ja" is not among the
     * options and gives "en".
     */
    fun effectiveLanguage(context: Context): String {
        val selected = selectedTag(context)
        if (selected != null) return normalize(selected)
        val locale = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION") context.resources.configuration.locale
        }
        // A null locale falls back to the JVM default locale.
        return normalize(locale?.language ?: Locale.getDefault().language)
    }

    fun displayName(context: Context): String {
        val selected = selectedTag(context)
        // A null selection matches the first entry, which has a null tag; a stored tag missing
        // from the list also falls back to that entry.
        return options.firstOrNull { it.tag == selected }?.nativeName ?: options.first().nativeName
    }

    private fun normalize(tag: String): String {
        // Keeps only the language part, so "de-AT" becomes "de"; when the parsed language is
        // blank, the text before the first hyphen is used.
        val language = Locale.forLanguageTag(tag).language.ifBlank { tag.substringBefore('-') }
        return options.mapNotNull { it.tag }.firstOrNull { it == language } ?: "en"
    }

    /**
     * Every method reads and writes this same private file through the application context.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
