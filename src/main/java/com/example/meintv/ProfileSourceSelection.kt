/*
 * Keeps a source choice for each local profile, or one source shared by all profiles. The choice
 * is stored in its own preferences file, keyed by profile id. ensureInstalled registers one
 * listener on the source store's preferences. While per-profile mode is on, the listener copies
 * each change of the current source id into the active profile's entry. applyForActiveProfile goes
 * the other way: it restores the saved source for the active profile, or records the current one
 * when nothing valid is saved.
 */
package com.example.meintv

import android.content.Context
import android.content.SharedPreferences

/** Remembers the selected source per local profile unless one source is shared by all profiles. */
internal object ProfileSourceSelection {
    private const val PREFS = "tivexa_profile_source_selection"
    private const val KEY_SHARED = "shared_for_all_profiles"
    private const val SOURCE_PREFS = "meintv_sources"
    private const val SOURCE_CURRENT_ID = "current_id"
    /**
     * The preferences and listener are held in fields, so the listener stays referenced after it
     * is registered.
     */
    private var sourcePrefs: SharedPreferences? = null
    private var sourceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * Defaults to shared (true) until a value is written.
     */
    fun sharedForAllProfiles(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHARED, true)
    }

    /**
     * Reads the current source and profile before writing the flag. Turning sharing off then saves
     * the current source for the active profile, so that profile starts from it.
     */
    fun setSharedForAllProfiles(context: Context, shared: Boolean) {
        ensureInstalled(context)
        val currentSourceId = SourceStore(context).current()?.id
        val currentProfileId = ProfileStore(context).activeProfileId()
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHARED, shared)
            .apply()
        if (!shared && !currentSourceId.isNullOrBlank()) {
            saveProfileSource(context, currentProfileId, currentSourceId)
        }
    }

    fun ensureInstalled(context: Context) {
        // Registers at most once per process, because the fields stay set after the first call.
        if (sourcePrefs != null && sourceListener != null) return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(SOURCE_PREFS, Context.MODE_PRIVATE)
        // Ignores other keys, shared mode, and a removed or blank id. A shared-mode check in the
        // listener applies whatever mode is set when the change arrives.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changedPrefs, key ->
            if (key != SOURCE_CURRENT_ID) return@OnSharedPreferenceChangeListener
            if (sharedForAllProfiles(appContext)) return@OnSharedPreferenceChangeListener
            changedPrefs.getString(SOURCE_CURRENT_ID, null)?.takeIf { it.isNotBlank() }?.let { sourceId ->
                saveProfileSource(appContext, ProfileStore(appContext).activeProfileId(), sourceId)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        sourcePrefs = prefs
        sourceListener = listener
    }

    fun applyForActiveProfile(context: Context) {
        ensureInstalled(context)
        if (sharedForAllProfiles(context)) return
        val profileId = ProfileStore(context).activeProfileId()
        val saved = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(profileKey(profileId), null)
        val store = SourceStore(context)
        // A saved id is used only while the source store still has it. Otherwise the current
        // source becomes this profile's saved choice.
        if (!saved.isNullOrBlank() && store.get(saved) != null) {
            store.setCurrent(saved)
        } else {
            store.current()?.id?.let { saveProfileSource(context, profileId, it) }
        }
    }

    fun recordSelectedSource(context: Context, sourceId: String) {
        ensureInstalled(context)
        if (sharedForAllProfiles(context)) return
        saveProfileSource(context, ProfileStore(context).activeProfileId(), sourceId)
    }

    private fun saveProfileSource(context: Context, profileId: String, sourceId: String) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(profileKey(profileId), sourceId)
            .apply()
    }

    /**
     * For example, profile id "kids" maps to the key "source_for_profile_kids".
     */
    private fun profileKey(profileId: String) = "source_for_profile_$profileId"
}
