/*
 * Keeps the player and network settings in a private SharedPreferences file and exposes each one
 * as a typed property. Enum settings are stored as the constant's name and read back through
 * enumPref, which returns the given default for a missing or unknown name. Text, number and switch
 * settings use the matching getters with fixed defaults. Every setter saves with apply(), so the
 * getters see new values at once. audioSyncLabel and userAgent derive display and network strings
 * from the stored values.
 */
package com.example.meintv

import android.content.Context
import android.content.SharedPreferences

/**
 * Zentrale Player-Einstellungen mit SharedPreferences-Persistenz.
 */
class AppSettings(context: Context) {
    /**
     * Uses the application context, so the instance does not retain a short-lived context passed
     * to the constructor.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("meintv_player_settings", Context.MODE_PRIVATE)

    // ── Player / Darstellung ──────────────────────────────────────

    var aspectMode: AspectMode
        get() = enumPref("aspect_mode", AspectMode.FIT)
        set(value) = put("aspect_mode", value.name)

    /**
     * Enum settings are keyed by constant name, so renaming a constant makes earlier saved values
     * fall back to the default.
     */
    var resolution: Resolution
        get() = enumPref("resolution", Resolution.AUTO)
        set(value) = put("resolution", value.name)

    var bufferProfile: BufferProfile
        get() = enumPref("buffer_profile", BufferProfile.STANDARD)
        set(value) = put("buffer_profile", value.name)

    var frameRateMode: FrameRateMode
        get() = enumPref("frame_rate_mode", FrameRateMode.AUTO)
        set(value) = put("frame_rate_mode", value.name)

    var audioLanguage: AudioLanguage
        get() = enumPref("audio_language", AudioLanguage.AUTO)
        set(value) = put("audio_language", value.name)

    var audioChannels: AudioChannels
        get() = enumPref("audio_channels", AudioChannels.AUTO)
        set(value) = put("audio_channels", value.name)

    var subtitleMode: SubtitleMode
        get() = enumPref("subtitle_mode", SubtitleMode.AUTO)
        set(value) = put("subtitle_mode", value.name)

    // ── Netzwerk ──────────────────────────────────────────────────

    var userAgentProfile: UserAgentProfile
        get() = enumPref("ua_profile", UserAgentProfile.MEINTV)
        set(value) = put("ua_profile", value.name)

    /**
     * Empty by default; userAgent falls back to the built-in string while this is blank.
     */
    var customUserAgent: String
        get() = prefs.getString("custom_ua", "") ?: ""
        set(value) = put("custom_ua", value)

    /**
     * Falls back to 10000 ms while unset, and setters store the value as given.
     */
    var connectTimeoutMs: Int
        get() = prefs.getInt("connect_timeout", 10000)
        set(value) = prefs.edit().putInt("connect_timeout", value).apply()

    var readTimeoutMs: Int
        get() = prefs.getInt("read_timeout", 20000)
        set(value) = prefs.edit().putInt("read_timeout", value).apply()

    var appDnsProvider: AppDnsProvider
        get() = enumPref("app_dns_provider", AppDnsProvider.SYSTEM)
        set(value) = put("app_dns_provider", value.name)

    /**
     * Trimmed before storing, so surrounding whitespace from input never reaches the saved value.
     */
    var customDohUrl: String
        get() = prefs.getString("custom_doh_url", "") ?: ""
        set(value) = put("custom_doh_url", value.trim())

    var privateDnsHostname: String
        get() = prefs.getString("private_dns_hostname", "") ?: ""
        set(value) = put("private_dns_hostname", value.trim())

    var requireVpnForPlayback: Boolean
        get() = prefs.getBoolean("require_vpn_for_playback", false)
        set(value) = prefs.edit().putBoolean("require_vpn_for_playback", value).apply()

    /** Versatz der Tonspur in ms, begrenzt auf ±1000. */
    var audioSyncOffsetMs: Int
        get() = prefs.getInt("audio_sync_offset_ms", 0).coerceIn(-1000, 1000)
        set(value) = prefs.edit().putInt("audio_sync_offset_ms", value.coerceIn(-1000, 1000)).apply()

    /**
     * A negative offset is shown without its sign, so -250 gives "250 ms früher", 300 gives "+300
     * ms später" and 0 gives the synchronous text.
     */
    fun audioSyncLabel(): String {
        val ms = audioSyncOffsetMs
        return when {
            ms < 0 -> "${-ms} ms früher"
            ms > 0 -> "+$ms ms später"
            else -> "0 ms · synchron"
        }
    }

    fun userAgent(): String = when (userAgentProfile) {
        UserAgentProfile.MEINTV -> "Tivexa/2.9 (Android)"
        UserAgentProfile.VLC -> "VLC/3.0 LibVLC/3.0"
        UserAgentProfile.CHROME ->
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"
        // ifBlank also catches a value made only of spaces, which then yields the same string as
        // MEINTV.
        UserAgentProfile.CUSTOM -> customUserAgent.ifBlank { "Tivexa/2.9 (Android)" }
    }

    // ── Enums ─────────────────────────────────────────────────────

    enum class AspectMode(val label: String) {
        FIT("Anpassen"),
        FILL("Ausfüllen"),
        ZOOM("Zoom")
    }

    enum class Resolution(val label: String, val width: Int, val height: Int) {
        /**
         * Int.MAX_VALUE is larger than any real width or height, so AUTO sets no size limit.
         */
        AUTO("Automatisch", Int.MAX_VALUE, Int.MAX_VALUE),
        UHD("4K / 2160p", 3840, 2160),
        FULL_HD("Full HD / 1080p", 1920, 1080),
        HD("HD / 720p", 1280, 720)
    }

    enum class BufferProfile(val label: String) {
        FAST("Schnell"),
        STANDARD("Standard"),
        STABLE("Stabil")
    }

    enum class FrameRateMode(val label: String) {
        AUTO("Automatisch (nahtlos)"),
        OFF("Aus")
    }

    enum class AudioLanguage(val label: String, val languageTag: String?) {
        /**
         * AUTO is the only constant without a language tag.
         */
        AUTO("Automatisch", null),
        GERMAN("Deutsch", "de"),
        ENGLISH("Englisch", "en")
    }

    enum class AudioChannels(val label: String, val maxChannels: Int) {
        /**
         * As with Resolution.AUTO, Int.MAX_VALUE means no channel limit.
         */
        AUTO("Automatisch", Int.MAX_VALUE),
        STEREO("Stereo", 2),
        SURROUND("5.1", 6)
    }

    enum class SubtitleMode(val label: String) {
        AUTO("Automatisch"),
        OFF("Aus")
    }

    enum class UserAgentProfile(val label: String) {
        MEINTV("Tivexa"),
        VLC("VLC"),
        CHROME("Chrome / Android"),
        CUSTOM("Benutzerdefiniert")
    }

    enum class AppDnsProvider(val label: String) {
        SYSTEM("System-DNS"),
        CLOUDFLARE("Cloudflare"),
        GOOGLE("Google"),
        QUAD9("Quad9"),
        CUSTOM("Eigener DoH-Server")
    }

    /**
     * A missing key yields default.name. The stored text is matched against the constant names
     * instead of calling valueOf, so a removed or unknown name returns the default and never
     * throws.
     */
    private inline fun <reified T : Enum<T>> enumPref(key: String, default: T): T {
        val stored = prefs.getString(key, default.name) ?: default.name
        return enumValues<T>().firstOrNull { it.name == stored } ?: default
    }

    /**
     * apply() updates the in-memory values right away and writes to disk in the background, so a
     * getter called right after this sees the new value.
     */
    private fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
