/*
 * Looks up movie and series details on TMDB for a MediaEntry and keeps the results in two cache
 * layers. metadata() first checks a process-wide map and then a SharedPreferences store whose JSON
 * entries expire after seven days. On a miss it searches TMDB and scores the results to pick one
 * id. A second request then loads details, credits, videos and recommendations together. Whatever
 * is parsed goes into both caches, and the map is always touched under one shared lock.
 */
package com.example.meintv

import android.content.Context
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Being an object, the memory map and lock are shared by every caller in the process.
 */
object TmdbMetadataService {
    /**
     * character is an empty string when TMDB omits it, because optString yields "" for missing
     * keys.
     */
    data class Person(
        val name: String,
        val character: String = ""
    )

    /**
     * year is null when the date lacks four leading digits, and posterUrl is null when no poster
     * path was given.
     */
    data class Recommendation(
        val tmdbId: Int,
        val title: String,
        val year: Int?,
        val posterUrl: String?
    )

    /**
     * Movie and series responses use different JSON keys, but both are mapped into these same
     * fields, with kind recording which one applied.
     */
    data class Metadata(
        val tmdbId: Int,
        val kind: ContentKind,
        val title: String,
        val originalTitle: String,
        val overview: String,
        val releaseDate: String,
        val rating: Double,
        val voteCount: Int,
        val runtimeMinutes: Int?,
        val genres: List<String>,
        val countries: List<String>,
        val cast: List<Person>,
        val directorOrCreator: String?,
        val posterUrl: String?,
        val backdropUrl: String?,
        val trailerYoutubeKey: String?,
        val recommendations: List<Recommendation>
    ) {
        /**
         * Takes the first four characters, so "2019-05-01" gives 2019, while an empty releaseDate
         * gives null.
         */
        val year: Int? get() = releaseDate.take(4).toIntOrNull()
    }

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private const val CACHE_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * Keyed by the same hashed key as the disk cache, and never expired here. Only
     * clearMemoryCache empties it.
     */
    private val memory = mutableMapOf<String, Metadata>()
    private val lock = Any()

    /**
     * Only the in-memory map is cleared. Unexpired disk entries are still read back on the next
     * metadata call.
     */
    fun clearMemoryCache() {
        synchronized(lock) {
            memory.clear()
        }
    }

    /**
     * Produces a comparison form of a title. For example, "Amélie (2001) [4K]" is split by NFD
     * into e plus a combining mark, the mark is removed, then it is uppercased and the groups are
     * stripped, giving "AMELIE". Uppercasing happens before the tag regex, so tags match in any
     * case.
     */
    fun normalizeTitle(raw: String): String {
        val decomposed = Normalizer.normalize(raw, Normalizer.Form.NFD)
        return decomposed
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase(Locale.ROOT)
            .replace(Regex("\\[[^]]*]"), " ")
            .replace(Regex("\\([^)]*\\)"), " ")
            .replace(Regex("\\b(19|20)\\d{2}\\b"), " ")
            .replace(Regex("\\b(4K|UHD|FHD|1080P|720P|HEVC|HDR|MULTI|GERMAN|DEUTSCH|ENGLISH|VOD)\\b"), " ")
            .replace(Regex("[^A-Z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Returns null for kinds other than VOD and SERIES, for a blank token, when no candidate
     * matches, or when any exception occurs. force skips both cache reads but still writes a fresh
     * result. Null results are never cached, so a miss repeats the network calls every time.
     */
    suspend fun metadata(context: Context, item: MediaEntry, force: Boolean = false): Metadata? = withContext(Dispatchers.IO) {
        if (item.kind != ContentKind.VOD && item.kind != ContentKind.SERIES) return@withContext null
        val cacheKey = cacheKey(item)
        if (!force) {
            // The lookup and the later store are separate locked steps, so two concurrent callers
            // with the same key can both fetch, and the later write replaces the earlier one.
            synchronized(lock) { memory[cacheKey] }?.let { return@withContext it }
            // A disk hit is copied into memory so the next call avoids parsing JSON again.
            readDiskCache(context, cacheKey)?.let {
                synchronized(lock) { memory[cacheKey] = it }
                return@withContext it
            }
        }

        val token = DiscoverySettings(context).tmdbReadAccessToken
        if (token.isBlank()) return@withContext null
        // Network failures, HTTP errors and JSON parsing errors all collapse into a null result
        // here.
        val metadata = runCatching {
            val candidate = search(context, token, item) ?: return@runCatching null
            loadDetails(context, token, item.kind, candidate)
        }.getOrNull()
        if (metadata != null) {
            synchronized(lock) { memory[cacheKey] = metadata }
            writeDiskCache(context, cacheKey, metadata)
        }
        metadata
    }

    /**
     * Searches the tv or movie endpoint and returns the highest-scoring result, or null when the
     * query is empty, the request fails or nothing usable comes back.
     */
    private fun search(context: Context, token: String, item: MediaEntry): SearchCandidate? {
        val type = if (item.kind == ContentKind.SERIES) "tv" else "movie"
        // The query keeps its original case and accents, since only cleanedQuery is applied.
        // normalizeTitle is used only for comparing.
        val query = cleanedQuery(item.name)
        if (query.isBlank()) return null
        val url = "https://api.themoviedb.org/3/search/$type".toHttpUrl().newBuilder()
            .addQueryParameter("query", query)
            .addQueryParameter("include_adult", "false")
            .addQueryParameter("language", tmdbLanguage(context))
            .build()
            .toString()
        val root = requestJson(token, url) ?: return null
        val results = root.optJSONArray("results") ?: return null
        val wantedTitle = normalizeTitle(item.name)
        // A year in the name takes precedence. secondaryText is searched only when the name has
        // none.
        val wantedYear = extractYear(item.name) ?: extractYear(item.secondaryText ?: "")

        var best: SearchCandidate? = null
        // Starting from Int.MIN_VALUE means the first readable result is always taken, even with a
        // score of 0. The strict > on ties keeps the earlier result in TMDB's order.
        var bestScore = Int.MIN_VALUE
        for (index in 0 until results.length()) {
            val result = results.optJSONObject(index) ?: continue
            val title = if (item.kind == ContentKind.SERIES) {
                result.optString("name")
            } else {
                result.optString("title")
            }
            val originalTitle = if (item.kind == ContentKind.SERIES) {
                result.optString("original_name")
            } else {
                result.optString("original_title")
            }
            val date = if (item.kind == ContentKind.SERIES) {
                result.optString("first_air_date")
            } else {
                result.optString("release_date")
            }
            val titleNorm = normalizeTitle(title)
            val originalNorm = normalizeTitle(originalTitle)
            val resultYear = date.take(4).toIntOrNull()
            // Score by title match, prefix match, year match and a capped popularity bonus
            var score = 0
            // Worked example: wanted "DARK" with year 2017, against a result named "Dark",
            // original "Dark", dated 2017 with popularity 250. That scores 100 + 90 + 35 (an exact
            // match also passes startsWith) + 30 + 10 = 265.
            if (titleNorm == wantedTitle) score += 100
            if (originalNorm == wantedTitle) score += 90
            if (titleNorm.startsWith(wantedTitle) || wantedTitle.startsWith(titleNorm)) score += 35
            if (wantedYear != null && resultYear == wantedYear) score += 30
            // Popularity is capped at 100 and then divided by 10, so it adds at most 10 points.
            // For example, 57.3 adds 5.
            score += (result.optDouble("popularity", 0.0).coerceAtMost(100.0) / 10.0).toInt()
            if (score > bestScore) {
                bestScore = score
                // When the localized title is blank, the original title is used instead.
                best = SearchCandidate(result.optInt("id"), title.ifBlank { originalTitle }, date)
            }
        }
        // A result without an id reads as 0, and this check rejects it.
        return best?.takeIf { it.id > 0 }
    }

    /**
     * One request fetches the details together with credits, videos and recommendations through
     * append_to_response. Each field is then read from movie or tv keys depending on kind.
     */
    private fun loadDetails(context: Context, token: String, kind: ContentKind, candidate: SearchCandidate): Metadata? {
        val type = if (kind == ContentKind.SERIES) "tv" else "movie"
        val appendVideos = "credits,videos,recommendations"
        val url = "https://api.themoviedb.org/3/$type/${candidate.id}".toHttpUrl().newBuilder()
            .addQueryParameter("append_to_response", appendVideos)
            .addQueryParameter("language", tmdbLanguage(context))
            .build()
            .toString()
        val root = requestJson(token, url) ?: return null

        val title = if (kind == ContentKind.SERIES) root.optString("name") else root.optString("title")
        val originalTitle = if (kind == ContentKind.SERIES) root.optString("original_name") else root.optString("original_title")
        val releaseDate = if (kind == ContentKind.SERIES) root.optString("first_air_date") else root.optString("release_date")
        val runtime = if (kind == ContentKind.SERIES) {
            // Only the first episode_run_time entry is used. An empty array or a value of 0 gives
            // null.
            root.optJSONArray("episode_run_time")?.takeIf { it.length() > 0 }?.optInt(0)?.takeIf { it > 0 }
        } else {
            root.optInt("runtime").takeIf { it > 0 }
        }
        val genres = mutableListOf<String>()
        root.optJSONArray("genres")?.let { array ->
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.optString("name")?.takeIf { it.isNotBlank() }?.let { genres.add(it) }
            }
        }
        val countries = mutableListOf<String>()
        // Series list country codes as plain strings, while movies list country objects whose name
        // is used.
        if (kind == ContentKind.SERIES) {
            root.optJSONArray("origin_country")?.let { array ->
                for (i in 0 until array.length()) array.optString(i).takeIf { it.isNotBlank() }?.let { countries.add(it) }
            }
        } else {
            root.optJSONArray("production_countries")?.let { array ->
                for (i in 0 until array.length()) array.optJSONObject(i)?.optString("name")?.takeIf { it.isNotBlank() }?.let { countries.add(it) }
            }
        }

        val cast = mutableListOf<Person>()
        root.optJSONObject("credits")?.optJSONArray("cast")?.let { array ->
            for (i in 0 until minOf(array.length(), 10)) {
                val person = array.optJSONObject(i) ?: continue
                val name = person.optString("name")
                if (name.isNotBlank()) cast.add(Person(name, person.optString("character")))
            }
        }

        val directorOrCreator = if (kind == ContentKind.SERIES) {
            // Only the first creator's name is kept.
            root.optJSONArray("created_by")?.takeIf { it.length() > 0 }?.optJSONObject(0)?.optString("name")
        } else {
            root.optJSONObject("credits")?.optJSONArray("crew")?.let { array ->
                for (i in 0 until array.length()) {
                    val crew = array.optJSONObject(i) ?: continue
                    // The first crew entry whose job is Director in any case decides the result.
                    // If that name is blank the result is null, and later crew entries are not
                    // checked.
                    if (crew.optString("job").equals("Director", true)) return@let crew.optString("name").ifBlank { null }
                }
                null
            }
        }

        // An official YouTube Trailer is returned as soon as it is found. Otherwise the first
        // YouTube Trailer or Teaser is kept as a fallback. Other sites and video types are
        // ignored.
        val trailer = root.optJSONObject("videos")?.optJSONArray("results")?.let { array ->
            var fallback: String? = null
            for (i in 0 until array.length()) {
                val video = array.optJSONObject(i) ?: continue
                if (!video.optString("site").equals("YouTube", true)) continue
                val key = video.optString("key").takeIf { it.isNotBlank() } ?: continue
                val type = video.optString("type")
                if (fallback == null && (type == "Trailer" || type == "Teaser")) fallback = key
                if (type == "Trailer" && video.optBoolean("official", false)) return@let key
            }
            fallback
        }

        val recs = mutableListOf<Recommendation>()
        root.optJSONObject("recommendations")?.optJSONArray("results")?.let { array ->
            for (i in 0 until minOf(array.length(), 20)) {
                val rec = array.optJSONObject(i) ?: continue
                val recTitle = if (kind == ContentKind.SERIES) rec.optString("name") else rec.optString("title")
                if (recTitle.isBlank()) continue
                val recDate = if (kind == ContentKind.SERIES) rec.optString("first_air_date") else rec.optString("release_date")
                recs.add(
                    Recommendation(
                        tmdbId = rec.optInt("id"),
                        title = recTitle,
                        year = recDate.take(4).toIntOrNull(),
                        posterUrl = imageUrl(rec.optString("poster_path"), "w342")
                    )
                )
            }
        }

        return Metadata(
            tmdbId = root.optInt("id", candidate.id),
            kind = kind,
            title = title.ifBlank { candidate.title },
            originalTitle = originalTitle,
            overview = root.optString("overview"),
            releaseDate = releaseDate,
            rating = root.optDouble("vote_average", 0.0),
            voteCount = root.optInt("vote_count", 0),
            runtimeMinutes = runtime,
            genres = genres.distinct(),
            countries = countries.distinct(),
            cast = cast,
            directorOrCreator = directorOrCreator,
            posterUrl = imageUrl(root.optString("poster_path"), "w500"),
            backdropUrl = imageUrl(root.optString("backdrop_path"), "w1280"),
            trailerYoutubeKey = trailer,
            recommendations = recs
        )
    }

    /**
     * Blocking call, which is why metadata runs on Dispatchers.IO. It returns null for a
     * non-success status or a blank body. Malformed JSON throws, and the caller's runCatching
     * catches that.
     */
    private fun requestJson(token: String, url: String): JSONObject? {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("User-Agent", MeinTvNetwork.userAgent())
            .build()
        // The 15_000 value is passed to MeinTvNetwork.client as given. use closes the response on
        // every path.
        MeinTvNetwork.client(15_000).newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            return response.body?.string()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
        }
    }

    private data class SearchCandidate(
        val id: Int,
        val title: String,
        val date: String
    )

    /**
     * Trace for "Dark | 2017 [HEVC]": the bracket group goes, then the year, whitespace collapses
     * to "Dark | ", and trimming spaces and pipes leaves "Dark". Unlike normalizeTitle, ENGLISH is
     * not stripped here and accents stay.
     */
    private fun cleanedQuery(raw: String): String =
        raw.replace(Regex("\\[[^]]*]"), " ")
            .replace(Regex("\\([^)]*\\)"), " ")
            .replace(Regex("\\b(19|20)\\d{2}\\b"), " ")
            .replace(Regex("\\b(4K|UHD|FHD|1080P|720P|HEVC|HDR|MULTI|GERMAN|DEUTSCH|VOD)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s+"), " ")
            .trim(' ', '-', '_', '|')

    /**
     * Finds the first standalone 19xx or 20xx number, so "Heat 1995" gives 1995 and "Blade Runner
     * 2049" gives 2049.
     */
    private fun extractYear(raw: String): Int? =
        Regex("\\b((?:19|20)\\d{2})\\b").find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull()

    /**
     * The literal text "null" is treated as absent. Otherwise the size and the path are appended
     * to the image base directly, so the path must begin with a slash.
     */
    private fun imageUrl(path: String?, size: String): String? {
        val clean = path?.trim().orEmpty()
        if (clean.isBlank() || clean == "null") return null
        return "https://image.tmdb.org/t/p/$size$clean"
    }

    /**
     * Expands the listed two-letter codes to language-region tags and passes any other value
     * through unchanged.
     */
    private fun tmdbLanguage(context: Context): String {
        val language = LanguageManager.effectiveLanguage(context)
        return when (language) {
            "de" -> "de-DE"
            "en" -> "en-US"
            "fr" -> "fr-FR"
            "es" -> "es-ES"
            "it" -> "it-IT"
            "pl" -> "pl-PL"
            "pt" -> "pt-PT"
            "nl" -> "nl-NL"
            else -> language
        }
    }

    /**
     * The 64-character hex SHA-256 of stableKey serves as the key in both the memory map and the
     * preferences.
     */
    private fun cacheKey(item: MediaEntry): String = hash(item.stableKey())
    private fun hash(raw: String): String =
        MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Uses the application context so one preferences file is shared no matter which Context is
     * passed.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("meintv_tmdb_metadata_cache", Context.MODE_PRIVATE)

    /**
     * A missing saved_at reads as 0, so such an entry is treated as expired and removed. Entries
     * that fail to parse, for example an unknown kind name, give null but are left in storage.
     */
    private fun readDiskCache(context: Context, key: String): Metadata? {
        val raw = prefs(context).getString(key, null) ?: return null
        return runCatching {
            val obj = JSONObject(raw)
            val savedAt = obj.optLong("saved_at", 0L)
            if (System.currentTimeMillis() - savedAt > CACHE_MS) {
                prefs(context).edit().remove(key).apply()
                return null
            }
            metadataFromJson(obj.getJSONObject("data"))
        }.getOrNull()
    }

    /**
     * apply() writes asynchronously, but the value is visible to later reads through the same
     * preferences right away.
     */
    private fun writeDiskCache(context: Context, key: String, metadata: Metadata) {
        val json = JSONObject()
        json.put("saved_at", System.currentTimeMillis())
        json.put("data", metadataToJson(metadata))
        prefs(context).edit().putString(key, json.toString()).apply()
    }

    /**
     * Null strings are stored as empty strings, and runtime and recommendation year are omitted
     * when null. metadataFromJson reverses both conventions.
     */
    private fun metadataToJson(value: Metadata): JSONObject =
        JSONObject().apply {
            put("id", value.tmdbId)
            put("kind", value.kind.name)
            put("title", value.title)
            put("original_title", value.originalTitle)
            put("overview", value.overview)
            put("release_date", value.releaseDate)
            put("rating", value.rating)
            put("votes", value.voteCount)
            value.runtimeMinutes?.let { put("runtime", it) }
            put("genres", stringArray(value.genres))
            put("countries", stringArray(value.countries))
            put("cast", JSONArray().apply {
                value.cast.forEach { put(JSONObject().apply {
                    put("name", it.name)
                    put("character", it.character)
                }) }
            })
            put("director", value.directorOrCreator.orEmpty())
            put("poster", value.posterUrl.orEmpty())
            put("backdrop", value.backdropUrl.orEmpty())
            put("trailer", value.trailerYoutubeKey.orEmpty())
            put("recommendations", JSONArray().apply {
                value.recommendations.forEach { put(JSONObject().apply {
                    put("id", it.tmdbId)
                    put("title", it.title)
                    it.year?.let { year -> put("year", year) }
                    put("poster", it.posterUrl.orEmpty())
                }) }
            })
        }

    /**
     * Blank strings become null, and runtimes of 0 or less become null. ContentKind.valueOf throws
     * on an unknown name, and readDiskCache turns that into a miss.
     */
    private fun metadataFromJson(obj: JSONObject): Metadata {
        val cast = mutableListOf<Person>()
        obj.optJSONArray("cast")?.let { array ->
            for (i in 0 until array.length()) array.optJSONObject(i)?.let {
                cast.add(Person(it.optString("name"), it.optString("character")))
            }
        }
        val recs = mutableListOf<Recommendation>()
        obj.optJSONArray("recommendations")?.let { array ->
            for (i in 0 until array.length()) array.optJSONObject(i)?.let {
                // year is read only when the key exists, so a saved null stays null instead of
                // becoming 0.
                recs.add(Recommendation(it.optInt("id"), it.optString("title"), it.takeIf { item -> item.has("year") }?.optInt("year"), it.optString("poster").takeIf { value -> value.isNotBlank() }))
            }
        }
        return Metadata(
            tmdbId = obj.optInt("id"),
            kind = ContentKind.valueOf(obj.optString("kind")),
            title = obj.optString("title"),
            originalTitle = obj.optString("original_title"),
            overview = obj.optString("overview"),
            releaseDate = obj.optString("release_date"),
            rating = obj.optDouble("rating", 0.0),
            voteCount = obj.optInt("votes", 0),
            runtimeMinutes = obj.takeIf { it.has("runtime") }?.optInt("runtime")?.takeIf { value -> value > 0 },
            genres = readStringArray(obj.optJSONArray("genres")),
            countries = readStringArray(obj.optJSONArray("countries")),
            cast = cast,
            directorOrCreator = obj.optString("director").takeIf { it.isNotBlank() },
            posterUrl = obj.optString("poster").takeIf { it.isNotBlank() },
            backdropUrl = obj.optString("backdrop").takeIf { it.isNotBlank() },
            trailerYoutubeKey = obj.optString("trailer").takeIf { it.isNotBlank() },
            recommendations = recs
        )
    }

    private fun stringArray(values: List<String>): JSONArray =
        JSONArray().apply { values.forEach { put(it) } }

    /**
     * Blank or missing elements are dropped, and a null array gives an empty list.
     */
    private fun readStringArray(array: JSONArray?): List<String> {
        val out = mutableListOf<String>()
        if (array != null) {
            for (i in 0 until array.length()) array.optString(i).takeIf { it.isNotBlank() }?.let { out.add(it) }
        }
        return out
    }
}
