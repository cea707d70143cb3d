/*
 * Each function looks up LanguageManager's effective language on every call and gives German text
 * only when that value is exactly "de". Nothing is cached, so a change of language shows at the
 * next lookup. The three enums hold fixed German/English pairs. detail is the one switch that
 * every other function routes through; they differ only in where the pair comes from. settingLabel
 * takes a German label and finds its English form in a private map, falling back to the German
 * label itself.
 */
package com.example.meintv

import android.content.Context

/**
 * Texts of the interface in German or English, by LanguageManager's effective language; every
 * language but German reads English.
 */
object UiText {
    /**
     * Each constant passes German first and English second; detail takes its arguments in that
     * same order, so swapping them would swap the languages.
     */
    enum class Key(val german: String, val english: String) {
        CLOSE("Schließen", "Close"),
        LANGUAGE("Sprache", "Language"),
        DEVICE_LANGUAGE("Gerätesprache", "Device language"),
        SETTINGS("Einstellungen", "Settings")
    }

    enum class SettingsHub(val german: String, val english: String) {
        PLAYBACK("Wiedergabe", "Playback"),
        CONTENT_SOURCES("Inhalte & Quellen", "Content & sources"),
        PROFILES_PARENTAL("Profile & Jugendschutz", "Profiles & parental control"),
        APP_LANGUAGE("App & Sprache", "App & language"),
        HELP_ADVANCED("Hilfe & Erweitert", "Help & advanced")
    }

    enum class SettingsExtra(val german: String, val english: String) {
        ADULT_CONTENT("Inhalte für Erwachsene", "Adult content"),
        RESTORE_PURCHASE("Kauf wiederherstellen", "Restore purchase")
    }

    // English for the German labels of AppSettings' enums; other labels read the same in both.
    private val englishLabels = mapOf(
        "Anpassen" to "Fit",
        "Ausfüllen" to "Fill",
        "Automatisch" to "Automatic",
        "Automatisch (nahtlos)" to "Automatic (seamless)",
        "Aus" to "Off",
        "Deutsch" to "German",
        "Englisch" to "English",
        "Benutzerdefiniert" to "Custom",
        "Eigener DoH-Server" to "Custom DoH server",
        "Schnell" to "Fast",
        "Stabil" to "Stable"
    )

    /**
     * This is a plain string comparison, so any other value gives English, a regional tag such as
     * "de-DE" included.
     */
    fun detail(context: Context, german: String, english: String): String =
        if (LanguageManager.effectiveLanguage(context) == "de") german else english

    fun text(context: Context, key: Key): String = detail(context, key.german, key.english)

    fun settingsHub(context: Context, hub: SettingsHub): String = detail(context, hub.german, hub.english)

    fun settingsExtra(context: Context, extra: SettingsExtra): String =
        detail(context, extra.german, extra.english)

    /**
     * The lookup is exact and case-sensitive. For example, "Aus" gives "Off" in English, while
     * "aus", or any label missing from the map, comes back unchanged in both languages.
     */
    fun settingLabel(context: Context, germanLabel: String): String =
        detail(context, germanLabel, englishLabels[germanLabel] ?: germanLabel)

    fun selectedLabel(context: Context): String = detail(context, "Ausgewählt", "Selected")

    fun languageInstruction(context: Context): String =
        detail(context, "Wähle die Sprache der App.", "Choose the app's language.")
}
