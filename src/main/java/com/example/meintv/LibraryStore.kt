/*
 * Keeps favorite and recently opened MediaEntry items as JSON arrays in a SharedPreferences file
 * whose name comes from ProfileStore.scopedPrefsName. Each public change reads the whole list
 * through read, edits it in memory and writes the full list back through write, with entries
 * matched by stableKey. Both lists are newest first; favorites are capped at 250 and recents at
 * 60. Lookups by source or kind filter the stored list instead of using separate keys.
 */
package com.example.meintv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class LibraryStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(ProfileStore(context).scopedPrefsName("meintv_library"), Context.MODE_PRIVATE)

    /**
     * This decodes the whole favorites array on every call, so each check costs a full read.
     */
    fun isFavorite(item: MediaEntry): Boolean = favorites().any { it.stableKey() == item.stableKey() }

    fun toggleFavorite(item: MediaEntry) {
        val all = favorites().toMutableList()
        val index = all.indexOfFirst { it.stableKey() == item.stableKey() }
        // A favorite that is already present is removed; a new one goes to the front, which makes
        // the list newest first.
        if (index >= 0) all.removeAt(index) else all.add(0, item)
        // With 250 stored items, adding a 251st drops the last (oldest) entry.
        write("favorites_json", all.take(250))
    }

    fun favorites(sourceId: String): List<MediaEntry> = read("favorites_json").filter { it.sourceId == sourceId }
    fun favorites(sourceId: String, kind: ContentKind): List<MediaEntry> = read("favorites_json").filter { it.sourceId == sourceId && it.kind == kind }

    fun addRecent(item: MediaEntry) {
        val all = read("recent_json").toMutableList()
        // Removing the older copy first moves a reopened item to the front instead of listing it
        // twice.
        all.removeAll { it.stableKey() == item.stableKey() }
        all.add(0, item)
        write("recent_json", all.take(60))
    }

    fun recent(sourceId: String): List<MediaEntry> = read("recent_json").filter { it.sourceId == sourceId }
    fun removeRecent(item: MediaEntry) = write("recent_json", read("recent_json").filterNot { it.stableKey() == item.stableKey() })
    /**
     * The key is removed rather than set to an empty array; read treats a missing key as "[]".
     */
    fun clearRecent() = prefs.edit().remove("recent_json").apply()
    private fun favorites(): List<MediaEntry> = read("favorites_json")

    private fun write(key: String, items: List<MediaEntry>) {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(key, arr.toString()).apply()
    }

    private fun read(key: String): List<MediaEntry> {
        // A missing key yields "[]" and therefore an empty list.
        val raw = prefs.getString(key, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            // If any element is not a valid object, the catch discards the entire list, not just
            // that element.
            buildList { for (i in 0 until arr.length()) add(fromJson(arr.getJSONObject(i))) }
        } catch (e: Exception) { emptyList() }
    }

    private fun MediaEntry.toJson(): JSONObject = JSONObject().apply {
        // Null optional fields are stored as empty strings, and fromJson turns blank strings back
        // into null.
        put("id", id); put("sourceId", sourceId); put("name", name); put("kind", kind.name); put("url", streamUrl.orEmpty())
        put("logo", logo.orEmpty()); put("group", group.orEmpty()); put("tvgId", tvgId.orEmpty())
        put("seriesId", seriesId.orEmpty()); put("ext", containerExtension.orEmpty()); put("description", description.orEmpty()); put("secondaryText", secondaryText.orEmpty())
    }

    // Unknown or missing kinds fall back to LIVE; blank optional fields become null.
    private fun fromJson(o: JSONObject): MediaEntry = MediaEntry(
        id = o.optString("id"),
        sourceId = o.optString("sourceId"),
        name = o.optString("name"),
        kind = runCatching { ContentKind.valueOf(o.optString("kind")) }.getOrDefault(ContentKind.LIVE),
        streamUrl = o.optString("url").takeIf { it.isNotBlank() },
        logo = o.optString("logo").takeIf { it.isNotBlank() },
        group = o.optString("group").takeIf { it.isNotBlank() },
        tvgId = o.optString("tvgId").takeIf { it.isNotBlank() },
        seriesId = o.optString("seriesId").takeIf { it.isNotBlank() },
        containerExtension = o.optString("ext").takeIf { it.isNotBlank() },
        description = o.optString("description").takeIf { it.isNotBlank() },
        secondaryText = o.optString("secondaryText").takeIf { it.isNotBlank() }
    )
}
