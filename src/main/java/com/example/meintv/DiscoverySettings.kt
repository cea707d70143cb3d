/*
 * Keeps the TMDB read access token in SecureStringStore and, when an instance is constructed,
 * moves any plain SharedPreferences copy into it. Reads prefer the secure value and fall back to
 * the plain one, while writes go only to the secure store and delete the plain copy.
 */
package com.example.meintv

import android.content.Context

class DiscoverySettings(context: Context) {
    private val appContext = context.applicationContext
    private val legacyPrefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val secureStore = SecureStringStore(appContext, SECURE_PREFS)

    /**
     * Runs on every construction, so a plain token is moved before any read through this instance.
     */
    init {
        migrateLegacyTokenIfNeeded()
    }

    var tmdbReadAccessToken: String
        get() {
            val secure = secureStore.getString(KEY_TMDB_TOKEN)
            if (secure != null) return secure.trim()
            // Fallback auf den Klartext-Wert, solange er noch nicht migriert wurde.
            return legacyPrefs.getString(KEY_TMDB_TOKEN, "").orEmpty().trim()
        }
        set(value) {
            val clean = value.trim()
            // Whitespace-only input clears the token from both stores instead of storing an empty
            // string.
            if (clean.isBlank()) {
                secureStore.remove(KEY_TMDB_TOKEN)
                legacyPrefs.edit().remove(KEY_TMDB_TOKEN).apply()
            } else {
                // A failed secure write throws before the plain copy is touched, so a non-blank
                // token is never written in plain form.
                if (!secureStore.putString(KEY_TMDB_TOKEN, clean)) {
                    throw IllegalStateException("Sichere Speicherung des TMDB-Tokens ist nicht verfügbar.")
                }
                legacyPrefs.edit().remove(KEY_TMDB_TOKEN).apply()
            }
        }

    val tmdbEnabled: Boolean
        get() = tmdbReadAccessToken.isNotBlank()

    private fun migrateLegacyTokenIfNeeded() {
        val existing = secureStore.getString(KEY_TMDB_TOKEN)
        if (existing != null) {
            legacyPrefs.edit().remove(KEY_TMDB_TOKEN).apply()
            return
        }

        val legacy = legacyPrefs.getString(KEY_TMDB_TOKEN, null)?.trim()
        if (legacy.isNullOrBlank()) return

        // The read-back check deletes the plain value only once the secure store returns exactly
        // the same string. Otherwise the plain value stays for the getter's fallback, and the next
        // construction retries.
        if (secureStore.putString(KEY_TMDB_TOKEN, legacy) && secureStore.getString(KEY_TMDB_TOKEN) == legacy) {
            legacyPrefs.edit().remove(KEY_TMDB_TOKEN).apply()
        }
    }

    companion object {
        private const val PREFS = "meintv_discovery"
        private const val SECURE_PREFS = "meintv_discovery_secure"
        private const val KEY_TMDB_TOKEN = "tmdb_read_access_token"
    }
}
