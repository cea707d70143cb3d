/*
 * Keeps a per-profile list of the last watched episode of each series, stored as one JSON array
 * string in SharedPreferences. remember replaces any earlier entry for the same source and series,
 * and save trims the list. forSeries and all read the list back through load. On construction,
 * init copies an older unscoped list into each profile's own prefs until one full pass succeeds.
 */
package com.example.meintv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class SeriesProgressStore(context: Context) {
    /**
     * The file name comes from ProfileStore.scopedPrefsName, so every read and write below touches
     * only the list that scoped name selects.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(ProfileStore(context).scopedPrefsName(PREFS_NAME), Context.MODE_PRIVATE)

    init {
        // Copy the unscoped progress list once into every non-default profile's own prefs
        val legacyPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The flag is kept in the unscoped prefs, so once one pass completes, later constructions
        // skip the copy entirely.
        if (!legacyPrefs.getBoolean("profile_migration_v1", false)) {
            val legacyItems = legacyPrefs.getString(KEY_ITEMS, "[]")
            var complete = true
            ProfileStore(context).profiles().filter { it.id != "default" }.forEach { profile ->
                val profilePrefs = context.getSharedPreferences("${PREFS_NAME}_${profile.id}", Context.MODE_PRIVATE)
                // A profile that already has its own list keeps it. commit reports failure, so one
                // failed write leaves the flag unset and the next construction retries.
                if (!profilePrefs.contains(KEY_ITEMS) && !profilePrefs.edit().putString(KEY_ITEMS, legacyItems).commit()) {
                    complete = false
                }
            }
            if (complete) legacyPrefs.edit().putBoolean("profile_migration_v1", true).commit()
        }
    }

    fun remember(
        sourceId: String,
        seriesId: String,
        seriesName: String,
        seriesLogo: String?,
        episode: Episode
    ) {
        // Removing the old entry first keeps at most one entry per source and series pair.
        val items = load()
            .filterNot { it.sourceId == sourceId && it.seriesId == seriesId }
            .toMutableList()

        items.add(
            0,
            SeriesResume(
                sourceId = sourceId,
                seriesId = seriesId,
                seriesName = seriesName,
                seriesLogo = seriesLogo,
                episodeId = episode.id,
                episodeTitle = episode.title,
                season = episode.season,
                episodeNumber = episode.episodeNumber,
                containerExtension = episode.containerExtension.ifBlank { "mp4" },
                updatedAtMs = System.currentTimeMillis()
            )
        )

        // Sorting puts the newest first, and take drops the oldest beyond MAX_ITEMS. For example,
        // with 40 stored entries and a new series, the oldest one is discarded.
        save(items.sortedByDescending { it.updatedAtMs }.take(MAX_ITEMS))
    }

    /**
     * Returns the first match in stored order, which save keeps newest first.
     */
    fun forSeries(sourceId: String, seriesId: String): SeriesResume? =
        load().firstOrNull { it.sourceId == sourceId && it.seriesId == seriesId }

    /**
     * Sorting again gives newest-first order even if the stored order differs.
     */
    fun all(sourceId: String): List<SeriesResume> =
        load().filter { it.sourceId == sourceId }.sortedByDescending { it.updatedAtMs }

    fun clearAll() {
        // Removes only this profile's list. apply writes asynchronously.
        prefs.edit().remove(KEY_ITEMS).apply()
    }

    private fun load(): List<SeriesResume> {
        val raw = prefs.getString(KEY_ITEMS, "[]") ?: "[]"
        // Any JSON error, such as a corrupt stored string, gives an empty list instead of an
        // exception.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Elements that are not objects are skipped.
                    val obj = array.optJSONObject(index) ?: continue
                    // Entries with a blank sourceId, seriesId or episodeId are dropped via
                    // continue. Other blank fields fall back to defaults.
                    add(
                        SeriesResume(
                            sourceId = obj.optString("sourceId").takeIf { it.isNotBlank() } ?: continue,
                            seriesId = obj.optString("seriesId").takeIf { it.isNotBlank() } ?: continue,
                            seriesName = obj.optString("seriesName").ifBlank { "Serie" },
                            seriesLogo = obj.optString("seriesLogo").takeIf { it.isNotBlank() },
                            episodeId = obj.optString("episodeId").takeIf { it.isNotBlank() } ?: continue,
                            episodeTitle = obj.optString("episodeTitle").ifBlank { "Episode" },
                            season = obj.optInt("season", 0),
                            episodeNumber = obj.optInt("episodeNumber", 0),
                            containerExtension = obj.optString("containerExtension").ifBlank { "mp4" },
                            updatedAtMs = obj.optLong("updatedAtMs", 0L)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun save(items: List<SeriesResume>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("sourceId", item.sourceId)
                    put("seriesId", item.seriesId)
                    put("seriesName", item.seriesName)
                    // A null logo is stored as an empty string, which load reads back as null.
                    put("seriesLogo", item.seriesLogo ?: "")
                    put("episodeId", item.episodeId)
                    put("episodeTitle", item.episodeTitle)
                    put("season", item.season)
                    put("episodeNumber", item.episodeNumber)
                    put("containerExtension", item.containerExtension)
                    put("updatedAtMs", item.updatedAtMs)
                }
            )
        }
        // apply does not wait for the disk write to finish.
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "meintv_series_progress"
        private const val KEY_ITEMS = "items"
        /**
         * The cap covers all sources in the profile together.
         */
        private const val MAX_ITEMS = 40
    }
}
