/*
 * Keeps the download records of all profiles as one JSON array string in private prefs. Every read
 * parses the whole array and every write rewrites it. Reads filter that list by the active profile
 * (all, findByMedia), by a given profile, or by id across all profiles. put, update and remove
 * replace the list under a lock on the class object. Each item's stream URL is held apart in a
 * SecureStringStore keyed by the item id, and partial and finished files live under
 * filesDir/offline, named after that id.
 */
package com.example.meintv

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The offline downloads of every profile, as a JSON list in prefs. The URL is stored apart from
 * the item, encrypted, because it carries the account's credentials.
 */
class OfflineDownloadStore(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("offline_downloads", Context.MODE_PRIVATE)
    private val secrets = SecureStringStore(context, "offline_download_urls")

    /**
     * The active profile is looked up on every call, so a profile switch takes effect on the next
     * read.
     */
    fun all(): List<OfflineDownloadItem> = allForProfile(ProfileStore(context).activeProfileId())

    fun allForProfile(profileId: String): List<OfflineDownloadItem> = allProfiles().filter { it.profileId == profileId }

    /**
     * Searches every profile, unlike all and findByMedia.
     */
    fun get(id: String): OfflineDownloadItem? = allProfiles().firstOrNull { it.id == id }

    /**
     * Only the active profile's items are searched, so the same media downloaded in another
     * profile is not found.
     */
    fun findByMedia(sourceId: String, mediaId: String): OfflineDownloadItem? =
        all().firstOrNull { it.sourceId == sourceId && it.mediaId == mediaId }

    /**
     * Inserts the item or replaces the one with its id. Writes hold one lock, as several workers
     * rewrite the list at once and none may put back another's stale item.
     */
    fun put(item: OfflineDownloadItem) = synchronized(OfflineDownloadStore::class.java) {
        // Removing by id and then appending moves a replaced item to the end of the list.
        save(allProfiles().filterNot { it.id == item.id } + item)
    }

    /**
     * This takes the same class-object monitor as put. Kotlin's synchronized is reentrant, so the
     * nested put in also(::put) does not block.
     */
    fun update(id: String, transform: (OfflineDownloadItem) -> OfflineDownloadItem): OfflineDownloadItem? {
        synchronized(OfflineDownloadStore::class.java) {
            val current = get(id) ?: return null
            // The timestamp is set after transform, so transform cannot choose updatedAtMs. An
            // unknown id returns null and writes nothing.
            return transform(current).copy(updatedAtMs = System.currentTimeMillis()).also(::put)
        }
    }

    fun remove(id: String) {
        synchronized(OfflineDownloadStore::class.java) { save(allProfiles().filterNot { it.id == id }) }
        // The stored URL is dropped after the list entry is gone, outside the lock.
        secrets.remove(id)
    }

    fun saveSecretUrl(id: String, url: String): Boolean = secrets.putString(id, url)

    fun readSecretUrl(id: String): String? = secrets.getString(id)

    /**
     * The partial file's name needs only the id, while finalFile adds the item's extension, e.g.
     * "<id>.part" versus "<id>.mp4".
     */
    fun partFile(id: String): File = File(directory(), "$id.part")

    fun finalFile(item: OfflineDownloadItem): File = File(directory(), "${item.id}.${item.extension}")

    /** Any parse error yields an empty list. */
    fun allProfiles(): List<OfflineDownloadItem> = runCatching {
        // A null stored value and an absent key both parse as an empty array.
        val array = JSONArray(prefs.getString(KEY_ITEMS, "[]") ?: "[]")
        (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            // Entries without a non-blank id are skipped. An unknown or absent state becomes
            // FAILED, a blank profileId becomes "default", and a blank logo or error becomes null.
            OfflineDownloadItem(
                id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                sourceId = obj.optString("sourceId"),
                mediaId = obj.optString("mediaId"),
                title = obj.optString("title"),
                subtitle = obj.optString("subtitle"),
                logo = obj.optString("logo").takeIf { it.isNotBlank() },
                extension = obj.optString("extension"),
                contentType = obj.optString("contentType"),
                state = runCatching { OfflineDownloadState.valueOf(obj.optString("state")) }
                    .getOrDefault(OfflineDownloadState.FAILED),
                bytesDownloaded = obj.optLong("bytesDownloaded"),
                totalBytes = obj.optLong("totalBytes"),
                createdAtMs = obj.optLong("createdAtMs"),
                updatedAtMs = obj.optLong("updatedAtMs"),
                error = obj.optString("error").takeIf { it.isNotBlank() },
                profileId = obj.optString("profileId").ifBlank { "default" }
            )
        }
    }.getOrDefault(emptyList())

    private fun save(items: List<OfflineDownloadItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("sourceId", item.sourceId)
                    put("mediaId", item.mediaId)
                    put("title", item.title)
                    put("subtitle", item.subtitle)
                    // Null logo and error are written as empty strings, which allProfiles reads
                    // back as null.
                    put("logo", item.logo ?: "")
                    put("extension", item.extension)
                    put("contentType", item.contentType)
                    put("state", item.state.name)
                    put("bytesDownloaded", item.bytesDownloaded)
                    put("totalBytes", item.totalBytes)
                    put("createdAtMs", item.createdAtMs)
                    put("updatedAtMs", item.updatedAtMs)
                    put("error", item.error ?: "")
                    put("profileId", item.profileId)
                }
            )
        }
        // apply writes to disk asynchronously, but the prefs object returns the new list to the
        // next read at once.
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    /**
     * mkdirs runs on each call, so the folder exists before any file path in it is used.
     */
    private fun directory(): File = File(context.filesDir, "offline").apply { mkdirs() }

    /**
     * createId joins profile, source, media and URL with "|", hashes them with SHA-256 and keeps
     * the first 24 hex characters. The same four values always give the same id, and a different
     * URL gives a different one.
     */
    companion object {
        private const val KEY_ITEMS = "items"

        /** A stable id, safe as a file and work name. */
        fun createId(profileId: String, sourceId: String, mediaId: String, streamUrl: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(listOf(profileId, sourceId, mediaId, streamUrl).joinToString("|").toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(24)

        /** For example 1288490188 gives "1.2 GB". */
        fun formatBytes(bytes: Long): String {
            val units = listOf("B", "KB", "MB", "GB", "TB")
            // Negative sizes are treated as 0.
            var value = bytes.toDouble().coerceAtLeast(0.0)
            var unit = 0
            // Divides by 1024 until the value is below 1024 or the unit is TB. For example, 1536
            // divides once to 1.5 and gives "1.5 KB", and anything beyond TB stays in TB.
            while (value >= 1024 && unit < units.lastIndex) {
                value /= 1024
                unit++
            }
            // Plain bytes print as a whole number, e.g. 1023 gives "1023 B" and -5 gives "0 B".
            // Locale.US keeps a dot as the decimal mark.
            return if (unit == 0) "${bytes.coerceAtLeast(0)} B" else String.format(Locale.US, "%.1f %s", value, units[unit])
        }
    }
}
