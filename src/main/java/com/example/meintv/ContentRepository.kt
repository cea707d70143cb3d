/*
 * For Xtream sources, every request is built by xtreamUrl: it adds username, password, an optional
 * action and extra parameters to player_api.php. Each request is fetched by get, which throws on a
 * non-2xx status or a blank body. Stream, episode and timeshift URLs put user and password into
 * the path under the trimmed server base. Playlist sources are parsed by loadPlaylist, which pairs
 * each #EXTINF line with the next URL line and keeps only entries of the requested kind. Category
 * loading for a playlist fetches and parses the whole playlist again.
 */
package com.example.meintv

import android.util.Base64
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads channels, films, series, episodes and guide data from a source: an Xtream account through
 * player_api.php, or an M3U playlist (an http URL, the text of an imported file, or the built-in
 * test playlist). Every call blocks and throws on an HTTP or parse failure; callers run it on
 * Dispatchers.IO.
 */
object ContentRepository {

    /**
     * A playlist result can also carry a guide URL; an Xtream result is built from the items
     * alone.
     */
    fun load(source: SourceProfile, kind: ContentKind): LoadResult {
        if (!source.isXtream) return loadPlaylist(source, kind)
        return LoadResult(xtreamItems(source, kind, null))
    }

    /** Xtream categories in server order; a playlist source has none. */
    fun loadCategories(source: SourceProfile, kind: ContentKind): List<ContentCategory> {
        if (!source.isXtream) return emptyList()
        val action = when (kind) {
            ContentKind.LIVE -> "get_live_categories"
            ContentKind.VOD -> "get_vod_categories"
            ContentKind.SERIES -> "get_series_categories"
        }
        // The body must be a JSON array; any other shape makes the org.json constructor throw
        // JSONException.
        val array = JSONArray(get(xtreamUrl(source, action)))
        return (0 until array.length()).map { index ->
            val obj = array.getJSONObject(index)
            // optString yields "" for a missing key, so a category without id or name gets empty
            // strings rather than failing.
            ContentCategory(obj.optString("category_id"), obj.optString("category_name"))
        }
    }

    fun loadCategory(source: SourceProfile, kind: ContentKind, category: ContentCategory): LoadResult {
        if (!source.isXtream) {
            val all = loadPlaylist(source, kind)
            // Playlist categories are matched by name against each entry's group-title. Entries
            // without a group never match.
            return all.copy(items = all.items.filter { it.group == category.name })
        }
        return LoadResult(xtreamItems(source, kind, category))
    }

    /** All episodes of a series, sorted by season and then episode number. */
    fun loadSeriesEpisodes(source: SourceProfile, seriesId: String): List<Episode> {
        // The "episodes" object maps each season key to an array of episodes; a missing object
        // gives an empty list.
        val body = JSONObject(get(xtreamUrl(source, "get_series_info", "series_id" to seriesId)))
        val seasons = body.optJSONObject("episodes") ?: return emptyList()
        val base = xtreamBase(source)
        val episodes = mutableListOf<Episode>()
        // Keys come in JSON object order. The sort at the end fixes the final order regardless.
        seasons.keys().forEach { seasonKey ->
            val list = seasons.optJSONArray(seasonKey) ?: return@forEach
            for (index in 0 until list.length()) {
                val obj = list.getJSONObject(index)
                val id = obj.optString("id")
                val extension = obj.optString("container_extension").ifBlank { "mp4" }
                episodes += Episode(
                    id = id,
                    title = obj.optString("title"),
                    season = obj.optString("season").toIntOrNull() ?: seasonKey.toIntOrNull() ?: 0,
                    episodeNumber = obj.optString("episode_num").toIntOrNull() ?: 0,
                    streamUrl = "$base/series/${source.xtreamUser}/${source.xtreamPassword}/$id.$extension",
                    containerExtension = extension,
                    info = obj.optJSONObject("info")?.optString("plot").orEmpty()
                )
            }
        }
        // The sort is stable, so episodes with the same season and number keep the order in which
        // they were read.
        return episodes.sortedWith(compareBy(Episode::season, Episode::episodeNumber))
    }

    /** The next [limit] programmes of an Xtream channel; playlist sources get no network guide. */
    fun loadShortEpg(source: SourceProfile, item: MediaEntry, limit: Int): List<Program> {
        if (!source.isXtream) return emptyList()
        // The limit travels as a query parameter; how many programmes come back is up to the
        // server.
        val body = get(xtreamUrl(source, "get_short_epg", "stream_id" to item.id, "limit" to limit.toString()))
        return listings(body, item)
    }

    /** The whole guide of a catch-up channel, past programmes marked for replay. */
    fun loadCatchupEpg(source: SourceProfile, item: MediaEntry): List<Program> {
        if (!source.isXtream) return emptyList()
        return listings(get(xtreamUrl(source, "get_simple_data_table", "stream_id" to item.id)), item)
    }

    fun xtreamCatchupUrl(source: SourceProfile, item: MediaEntry, program: Program): String {
        check(source.isXtream) { "Replay gibt es nur bei Xtream-Quellen." }
        // Whole minutes, truncated: a programme of 45 min 30 s gives 45.
        val durationMin = (program.stop - program.start) / 60_000
        // The server-side start from listings is preferred. Without it, the start is formatted in
        // the device's default time zone, since SimpleDateFormat uses that unless set otherwise.
        val start = program.catchupStart?.takeIf { it.isNotBlank() }
            ?: SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(program.start))
        // The path is base/timeshift/user/password/minutes/start/streamId.ts.
        return "${xtreamBase(source)}/timeshift/${source.xtreamUser}/${source.xtreamPassword}/$durationMin/$start/${item.id}.ts"
    }

    /**
     * HttpUrl percent-encodes the credentials as query values, unlike the path-based stream URLs.
     */
    fun xtreamEpgUrl(source: SourceProfile): String =
        "${xtreamBase(source)}/xmltv.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", source.xtreamUser)
            .addQueryParameter("password", source.xtreamPassword)
            .build().toString()

    fun loadXtreamAccountInfo(source: SourceProfile): XtreamAccountInfo {
        // A null action leaves out the action parameter. The response is then the account object
        // with user_info and server_info.
        val body = JSONObject(get(xtreamUrl(source, null)))
        val user = body.optJSONObject("user_info")
        // Anything other than auth "1" counts as a rejection, including a missing user_info block.
        if (user == null || user.optString("auth") != "1") {
            throw IllegalStateException("Zugangsdaten wurden vom Server abgelehnt.")
        }
        val server = body.optJSONObject("server_info") ?: JSONObject()
        val formats = user.optJSONArray("allowed_output_formats") ?: JSONArray()
        // exp_date and created_at are seconds and become milliseconds; non-numeric values become
        // null, and missing counts become 0.
        return XtreamAccountInfo(
            username = user.optString("username"),
            status = user.optString("status"),
            expiresAtMs = user.optString("exp_date").toLongOrNull()?.times(1000),
            isTrial = user.optString("is_trial") == "1",
            activeConnections = user.optString("active_cons").toIntOrNull() ?: 0,
            maxConnections = user.optString("max_connections").toIntOrNull() ?: 0,
            createdAtMs = user.optString("created_at").toLongOrNull()?.times(1000),
            allowedOutputFormats = (0 until formats.length()).map { formats.optString(it) },
            serverUrl = server.optString("url"),
            timezone = server.optString("timezone")
        )
    }

    private fun xtreamItems(source: SourceProfile, kind: ContentKind, category: ContentCategory?): List<MediaEntry> {
        val action = when (kind) {
            ContentKind.LIVE -> "get_live_streams"
            ContentKind.VOD -> "get_vod_streams"
            ContentKind.SERIES -> "get_series"
        }
        // category_id is sent only when a category is given; otherwise the full list for the kind
        // is requested.
        val params = listOfNotNull(category?.let { "category_id" to it.id }).toTypedArray()
        val array = JSONArray(get(xtreamUrl(source, action, *params)))
        val base = xtreamBase(source)
        // User and password are placed in the path of every live and film URL without encoding.
        val credentials = "${source.xtreamUser}/${source.xtreamPassword}"
        return (0 until array.length()).map { index ->
            val obj = array.getJSONObject(index)
            // A blank category id becomes null, not an empty string.
            val categoryId = obj.optString("category_id").takeIf { it.isNotBlank() }
            when (kind) {
                ContentKind.LIVE -> {
                    val id = obj.optString("stream_id")
                    // tvgId also rejects the literal text "null". Catch-up needs tv_archive "1",
                    // and its duration falls back to 0 days.
                    MediaEntry(
                        id = id, sourceId = source.id, name = obj.optString("name"), kind = kind,
                        streamUrl = "$base/live/$credentials/$id.ts",
                        logo = obj.optString("stream_icon").takeIf { it.isNotBlank() },
                        group = category?.name,
                        tvgId = obj.optString("epg_channel_id").takeIf { it.isNotBlank() && it != "null" },
                        catchupAvailable = obj.optString("tv_archive") == "1",
                        catchupDays = obj.optString("tv_archive_duration").toIntOrNull() ?: 0,
                        categoryId = categoryId
                    )
                }
                ContentKind.VOD -> {
                    val id = obj.optString("stream_id")
                    // The film URL ends in the item's container extension, with "mp4" when it is
                    // blank.
                    val extension = obj.optString("container_extension").ifBlank { "mp4" }
                    MediaEntry(
                        id = id, sourceId = source.id, name = obj.optString("name"), kind = kind,
                        streamUrl = "$base/movie/$credentials/$id.$extension",
                        logo = obj.optString("stream_icon").takeIf { it.isNotBlank() },
                        group = category?.name,
                        containerExtension = extension,
                        description = obj.optString("plot").takeIf { it.isNotBlank() },
                        secondaryText = year(obj),
                        categoryId = categoryId
                    )
                }
                ContentKind.SERIES -> {
                    val id = obj.optString("series_id")
                    // Series get no stream URL. seriesId repeats the id so that loadSeriesEpisodes
                    // can fetch the episodes later.
                    MediaEntry(
                        id = id, sourceId = source.id, name = obj.optString("name"), kind = kind,
                        logo = obj.optString("cover").takeIf { it.isNotBlank() },
                        group = category?.name,
                        seriesId = id,
                        description = obj.optString("plot").takeIf { it.isNotBlank() },
                        secondaryText = year(obj),
                        categoryId = categoryId
                    )
                }
            }
        }
    }

    /**
     * The first field whose first four characters are all digits wins. "2019-05-01" gives "2019",
     * "n/a" is skipped, and if no field matches the result is null.
     */
    private fun year(obj: JSONObject): String? =
        listOf("year", "releaseDate", "releasedate", "release_date")
            .map { obj.optString(it).take(4) }
            .firstOrNull { it.length == 4 && it.all(Char::isDigit) }

    private fun listings(body: String, item: MediaEntry): List<Program> {
        // A body without epg_listings yields an empty guide instead of an error.
        val array = JSONObject(body).optJSONArray("epg_listings") ?: return emptyList()
        val channel = EpgCache.key(item)
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.getJSONObject(index)
            // Entries without numeric start and stop timestamps are dropped. The remaining
            // timestamps are in seconds and are multiplied by 1000.
            val start = obj.optString("start_timestamp").toLongOrNull() ?: return@mapNotNull null
            val stop = obj.optString("stop_timestamp").toLongOrNull() ?: return@mapNotNull null
            val archived = obj.optString("has_archive") == "1"
            // The timeshift path takes the server's local start time as "yyyy-MM-dd:HH-mm".
            val serverStart = obj.optString("start")
            // catchupStart is filled only for archived entries with a start of at least 16
            // characters. "YYYY-MM-DD HH:MM:SS" becomes "YYYY-MM-DD:HH-MM".
            Program(
                channelId = channel,
                start = start * 1000,
                stop = stop * 1000,
                title = base64(obj.optString("title")).ifBlank { "Sendung" },
                description = base64(obj.optString("description")),
                catchupStart = if (archived && serverStart.length >= 16) {
                    "${serverStart.substring(0, 10)}:${serverStart.substring(11, 13)}-${serverStart.substring(14, 16)}"
                } else null,
                catchupAvailable = archived
            )
        }.sortedBy(Program::start)
    }

    /**
     * Titles and descriptions arrive Base64-encoded. If decoding throws, the raw text is kept as
     * it is.
     */
    private fun base64(value: String): String =
        runCatching { String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault(value)

    /**
     * Surrounding whitespace and every trailing slash are removed, so the paths appended later
     * join with exactly one slash.
     */
    private fun xtreamBase(source: SourceProfile): String = source.xtreamServer.trim().trimEnd('/')

    /**
     * toHttpUrl throws IllegalArgumentException when the server field is not an http or https URL.
     */
    private fun xtreamUrl(source: SourceProfile, action: String?, vararg params: Pair<String, String>): HttpUrl {
        val builder = "${xtreamBase(source)}/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", source.xtreamUser)
            .addQueryParameter("password", source.xtreamPassword)
        action?.let { builder.addQueryParameter("action", it) }
        params.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        return builder.build()
    }

    private fun get(url: String): String = get(url.toHttpUrl())

    private fun get(url: HttpUrl): String {
        val request = Request.Builder().url(url).get()
            .header("User-Agent", MeinTvNetwork.userAgent()).build()
        // use closes the response on every path, including the two throws inside.
        return MeinTvNetwork.client().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Server antwortet mit HTTP ${response.code}")
            response.body?.string()?.takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("Server hat eine leere Antwort geliefert.")
        }
    }

    /**
     * A playlist entry's path tells its kind: /movie/ is a film, /series/ an episode, anything
     * else a channel.
     */
    private fun loadPlaylist(source: SourceProfile, kind: ContentKind): LoadResult {
        // There are three inputs: the built-in test marker, pasted text that already starts with
        // #EXTM3U, or a URL that is fetched.
        val value = source.m3uUrl.trim()
        val text = when {
            value == TestM3u.SOURCE_URL -> TestM3u.content
            value.startsWith("#EXTM3U") -> value
            else -> get(value)
        }
        val lines = text.lines().map(String::trim)
        // The first non-empty line must be the #EXTM3U header; an empty text fails here as well.
        if (lines.firstOrNull { it.isNotEmpty() }?.startsWith("#EXTM3U") != true) {
            throw IllegalStateException("Die Playlist ist keine gültige M3U-Datei.")
        }
        // The header line's attributes are kept only for the guide URL lookup below.
        val header = attributes(lines.first { it.isNotEmpty() })
        val items = mutableListOf<MediaEntry>()
        var info: String? = null
        // info holds the latest #EXTINF line. Blank lines and other # lines leave it untouched,
        // and the next URL line uses it up. A URL without a preceding #EXTINF is skipped, and a
        // second #EXTINF replaces the first.
        for (line in lines) {
            when {
                line.startsWith("#EXTINF") -> info = line
                line.isEmpty() || line.startsWith("#") -> Unit
                info != null -> {
                    // The kind is chosen by substring anywhere in the URL, so "/movie/" also
                    // matches inside a query string.
                    val entryKind = when {
                        "/movie/" in line -> ContentKind.VOD
                        "/series/" in line -> ContentKind.SERIES
                        else -> ContentKind.LIVE
                    }
                    if (entryKind == kind) items += playlistEntry(source, kind, info, line)
                    info = null
                }
            }
        }
        // Only an empty channel list is an error; a playlist without films or series is valid for
        // those kinds.
        if (items.isEmpty() && kind == ContentKind.LIVE) {
            throw IllegalStateException("Die Playlist enthält keine Sender.")
        }
        // The guide URL is taken first from the source's own setting, then from url-tvg, then from
        // x-tvg-url, and is null if none is set.
        val epgUrl = source.epgUrl.takeIf { it.isNotBlank() }
            ?: header["url-tvg"]?.takeIf { it.isNotBlank() }
            ?: header["x-tvg-url"]?.takeIf { it.isNotBlank() }
        return LoadResult(items, epgUrl)
    }

    private fun playlistEntry(source: SourceProfile, kind: ContentKind, info: String, url: String): MediaEntry {
        val attributes = attributes(info)
        val tvgId = attributes["tvg-id"]?.takeIf { it.isNotBlank() }
        // The name is the text after the attribute list, with tvg-name as a fallback when that
        // text is blank.
        val name = displayName(info).ifBlank { attributes["tvg-name"].orEmpty() }
        // The id must survive reloads: favourites, the last channel and the guide key depend on it.
        val id = tvgId ?: sha256(url).take(24)
        // Two entries with the same tvg-id get the same id. The extension drops the query and
        // takes the part after the last dot of the last segment, so ".../42.mkv?x=1" gives "mkv"
        // and no dot gives null.
        return MediaEntry(
            id = id,
            sourceId = source.id,
            name = name,
            kind = kind,
            streamUrl = url,
            logo = attributes["tvg-logo"]?.takeIf { it.isNotBlank() },
            group = attributes["group-title"]?.takeIf { it.isNotBlank() },
            tvgId = tvgId,
            seriesId = if (kind == ContentKind.SERIES) id else null,
            containerExtension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
                .takeIf { it.isNotBlank() }
        )
    }

    /** Quoted key="value" attributes of an #EXTINF or #EXTM3U line; values may hold commas and "|". */
    private fun attributes(line: String): Map<String, String> =
        Regex("([A-Za-z0-9_-]+)=\"([^\"]*)\"").findAll(line).associate { it.groupValues[1] to it.groupValues[2] }

    /** The text after the comma that follows the last attribute. */
    private fun displayName(info: String): String {
        // Cutting after the last quote keeps commas inside attribute values from splitting the
        // name. If there is no quote, lastIndexOf returns -1 and the whole line is used.
        val afterAttributes = info.substring(info.lastIndexOf('"') + 1)
        return afterAttributes.substringAfter(',', "").trim()
    }

    /**
     * This gives 64 lowercase hex characters; playlistEntry uses the first 24 as a stable id.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
