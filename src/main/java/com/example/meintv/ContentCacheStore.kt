/*
 * Caches content listings for each source as gzip-compressed JSON files under app-private storage.
 * Each source gets a directory named by a hash of its id, which holds one file each for category
 * lists, single categories, local listings and filtered snapshots. Every write stamps a format
 * version and a save time, and reads return null for missing, corrupt or other-version files. All
 * file access and deletion shares one lock, and writes go through a temporary file that is then
 * renamed.
 */
package com.example.meintv

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gzip-compressed JSON cache of category and item listings, kept per source.
 * Individual categories can be read and written independently.
 */
class ContentCacheStore(context: Context) {
    /**
     * The savedAtMs value comes from the stored saved_at field through optLong, so it is 0 when
     * that field is absent.
     */
    data class CachedCategories(
        val categories: List<ContentCategory>,
        val savedAtMs: Long
    )

    /**
     * The epgUrl value is null whenever the stored epg_url is blank, which includes the empty
     * string written for a missing URL.
     */
    data class CachedItems(
        val items: List<MediaEntry>,
        val epgUrl: String?,
        val savedAtMs: Long
    )

    /**
     * Each source's files sit in a subdirectory of this root, named by the first 24 hex characters
     * of the SHA-256 of the source id.
     */
    private val root = File(context.applicationContext.filesDir, "tivexa_content_cache_v1")
    /**
     * Serializes reads, writes and source deletion within this instance, so a read never sees a
     * half-replaced file from the same store.
     */
    private val lock = Any()

    init {
        root.mkdirs()
    }

    fun readCategories(sourceId: String, kind: ContentKind): CachedCategories? {
        // Returns null when the file is missing, unreadable, from another version or lacks a
        // categories array. Entries without a non-blank id are skipped.
        val root = readJson(fileFor(sourceId, "categories_${kind.name.lowercase()}.json.gz")) ?: return null
        val array = root.optJSONArray("categories") ?: return null
        val categories = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id").takeIf(String::isNotBlank) ?: continue
                add(ContentCategory(id, item.optString("name")))
            }
        }
        return CachedCategories(categories, root.optLong("saved_at"))
    }

    fun writeCategories(
        sourceId: String,
        kind: ContentKind,
        categories: List<ContentCategory>
    ) {
        val root = JSONObject()
        root.put("version", VERSION)
        // The save time is wall-clock milliseconds, which callers can compare against the current
        // time to judge staleness.
        root.put("saved_at", System.currentTimeMillis())
        val array = JSONArray()
        categories.forEach { category ->
            array.put(JSONObject().apply {
                put("id", category.id)
                put("name", category.name)
            })
        }
        root.put("categories", array)
        writeJson(fileFor(sourceId, "categories_${kind.name.lowercase()}.json.gz"), root)
    }

    fun readCategory(
        sourceId: String,
        kind: ContentKind,
        categoryId: String
    ): CachedItems? = readItems(fileFor(sourceId, categoryFileName(kind, categoryId)))

    fun writeCategory(
        sourceId: String,
        kind: ContentKind,
        categoryId: String,
        result: LoadResult
    ) = writeItems(fileFor(sourceId, categoryFileName(kind, categoryId)), result)

    fun readLocalKind(sourceId: String, kind: ContentKind): CachedItems? =
        readItems(fileFor(sourceId, "local_${kind.name.lowercase()}.json.gz"))

    fun writeLocalKind(sourceId: String, kind: ContentKind, result: LoadResult) =
        writeItems(fileFor(sourceId, "local_${kind.name.lowercase()}.json.gz"), result)

    fun readKindSnapshot(
        sourceId: String,
        kind: ContentKind,
        filterSignature: String
    ): CachedItems? {
        // Hashing the signature gives each distinct filter its own fixed-length, filesystem-safe
        // file name. The first 24 hex characters keep 96 bits of the digest.
        val filterHash = sha256(filterSignature).take(24)
        return readItems(fileFor(sourceId, "snapshot_${kind.name.lowercase()}_$filterHash.json.gz"))
    }

    fun writeKindSnapshot(
        sourceId: String,
        kind: ContentKind,
        filterSignature: String,
        items: List<MediaEntry>
    ) {
        val filterHash = sha256(filterSignature).take(24)
        writeItems(
            fileFor(sourceId, "snapshot_${kind.name.lowercase()}_$filterHash.json.gz"),
            LoadResult(items)
        )
    }

    /**
     * Calling sourceDirectory creates the directory if it is absent, and the recursive delete then
     * removes it along with every cached file for that source.
     */
    fun clearSource(sourceId: String) {
        synchronized(lock) {
            sourceDirectory(sourceId).deleteRecursively()
        }
    }

    private fun readItems(file: File): CachedItems? {
        val root = readJson(file) ?: return null
        val array = root.optJSONArray("items") ?: return null
        val items = ArrayList<MediaEntry>(array.length())
        for (index in 0 until array.length()) {
            // Non-object entries and entries rejected by mediaEntryFromJson are silently dropped,
            // while the order of the remaining items is kept.
            items += mediaEntryFromJson(array.optJSONObject(index) ?: continue) ?: continue
        }
        return CachedItems(
            items = items,
            epgUrl = root.optString("epg_url").takeIf(String::isNotBlank),
            savedAtMs = root.optLong("saved_at")
        )
    }

    private fun writeItems(file: File, result: LoadResult) {
        val root = JSONObject()
        root.put("version", VERSION)
        root.put("saved_at", System.currentTimeMillis())
        // A null URL is stored as an empty string, and readItems turns it back into null.
        root.put("epg_url", result.epgUrl ?: "")
        val array = JSONArray()
        result.items.forEach { array.put(mediaEntryToJson(it)) }
        root.put("items", array)
        writeJson(file, root)
    }

    private fun mediaEntryToJson(item: MediaEntry): JSONObject = JSONObject().apply {
        put("id", item.id)
        put("source_id", item.sourceId)
        put("name", item.name)
        put("kind", item.kind.name)
        put("stream_url", item.streamUrl ?: "")
        put("logo", item.logo ?: "")
        put("group", item.group ?: "")
        put("tvg_id", item.tvgId ?: "")
        put("series_id", item.seriesId ?: "")
        put("container_extension", item.containerExtension ?: "")
        put("description", item.description ?: "")
        put("secondary_text", item.secondaryText ?: "")
        put("catchup_available", item.catchupAvailable)
        put("catchup_days", item.catchupDays)
        put("category_id", item.categoryId ?: "")
    }

    /**
     * Returns null when id, source_id or name is blank, or when kind is not the exact name of a
     * ContentKind constant. Optional fields map blank values to null.
     */
    private fun mediaEntryFromJson(obj: JSONObject): MediaEntry? {
        return MediaEntry(
        id = obj.optString("id").takeIf(String::isNotBlank) ?: return null,
        sourceId = obj.optString("source_id").takeIf(String::isNotBlank) ?: return null,
        name = obj.optString("name").takeIf(String::isNotBlank) ?: return null,
        kind = runCatching { ContentKind.valueOf(obj.optString("kind")) }.getOrNull() ?: return null,
        streamUrl = obj.optionalString("stream_url"),
        logo = obj.optionalString("logo"),
        group = obj.optionalString("group"),
        tvgId = obj.optionalString("tvg_id"),
        seriesId = obj.optionalString("series_id"),
        containerExtension = obj.optionalString("container_extension"),
        description = obj.optionalString("description"),
        secondaryText = obj.optionalString("secondary_text"),
        catchupAvailable = obj.optBoolean("catchup_available", false),
        catchupDays = obj.optInt("catchup_days", 0),
        categoryId = obj.optionalString("category_id")
    )
    }

    /**
     * Treats both blank text and the literal "null" as absent, matching the empty strings that
     * mediaEntryToJson writes for null fields.
     */
    private fun JSONObject.optionalString(key: String): String? =
        optString(key).takeIf { it.isNotBlank() && it != "null" }

    private fun fileFor(sourceId: String, name: String): File =
        File(sourceDirectory(sourceId), name)

    /**
     * Runs mkdirs on every call, reads included, so looking up a file also creates its source
     * directory.
     */
    private fun sourceDirectory(sourceId: String): File =
        File(root, sha256(sourceId).take(24)).apply { mkdirs() }

    private fun categoryFileName(kind: ContentKind, categoryId: String): String {
        val hash = sha256(categoryId).take(24)
        return "category_${kind.name.lowercase()}_$hash.json.gz"
    }

    private fun readJson(file: File): JSONObject? {
        // The existence check runs outside the lock, so a file deleted right after this check
        // makes the read inside runCatching fail and return null.
        if (!file.isFile) return null
        return synchronized(lock) {
            // Any decompression or JSON parse failure is caught and turns into a null result
            // instead of an exception.
            runCatching {
                file.inputStream().buffered().use { input ->
                    GZIPInputStream(input).bufferedReader().use { reader -> JSONObject(reader.readText()) }
                }.takeIf { it.optInt("version", 0) == VERSION }
            }.getOrNull()
        }
    }

    private fun writeJson(file: File, json: JSONObject) {
        synchronized(lock) {
            // Failures are swallowed, so a failed write leaves the previous file (if any) in
            // place, and the caller gets no signal.
            runCatching {
                file.parentFile?.mkdirs()
                // The data is written to a sibling temp file first, so a crash mid-write leaves
                // the existing target intact.
                val tmp = File(file.parentFile, "${file.name}.tmp")
                GZIPOutputStream(tmp.outputStream().buffered()).use { stream ->
                    stream.write(json.toString().toByteArray(Charsets.UTF_8))
                }
                // Fall back to copying when the temp file cannot be renamed over the target
                if (!tmp.renameTo(file)) {
                    // This copy overwrites the target in place, so here the replacement is no
                    // longer a single atomic step.
                    tmp.inputStream().use { input -> file.outputStream().use(input::copyTo) }
                    tmp.delete()
                }
            }
        }
    }

    private fun sha256(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, and a negative byte such as -1
        // formats as "ff". The 32-byte digest therefore yields 64 characters.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    companion object {
        /**
         * Files whose stored version differs from this value are treated as absent by readJson.
         */
        private const val VERSION: Int = 1
    }
}
