// TmdbStub: a stand-in for the TMDB API (an outside server that can't be had here), compiled with the tests.
package com.example.meintv

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import okhttp3.Interceptor
import org.json.JSONArray
import org.json.JSONObject

/**
 * A local stand-in for the TMDB API in TMDB's response shape, for the titles of stubs/panel-data.txt.
 * redirect() points MeinTvNetwork's client at it, so the real host is never called.
 */
object TmdbStub {
    val requests = mutableListOf<String>()

    private class Title(val id: Int, val tv: Boolean, val name: String, val date: String, val rating: Double, val genres: List<String>, val countries: List<String>)

    private val titles = listOf(
        Title(1001, false, "Der stille Hafen", "2019-03-14", 7.4, listOf("Drama", "Krimi"), listOf("Germany")),
        Title(1002, false, "Berlin, Nacht und Nebel", "2021-10-01", 6.2, listOf("Thriller"), listOf("Germany")),
        Title(1003, false, "The Long Road North", "2017-06-23", 7.9, listOf("Drama"), listOf("United Kingdom")),
        Title(1004, false, "Schattenspiel", "2022-02-11", 5.8, listOf("Thriller", "Krimi"), listOf("Germany")),
        Title(2001, true, "Hafenwache", "2020-01-09", 7.6, listOf("Krimi"), listOf("DE")),
        Title(2002, true, "Northern Lights Station", "2018-09-02", 8.2, listOf("Drama"), listOf("GB"))
    )

    private val port: Int by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/3/") { exchange ->
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            // The Authorization header is only recorded and never checked, whereas TMDB answers
            // 401 to a missing or wrong key.
            synchronized(requests) { requests += "$path ${exchange.requestHeaders.getFirst("Authorization")}" }
            val body = if (path.startsWith("/3/search/")) {
                val tv = path.endsWith("/tv")
                // Only an exact, case-insensitive title match is found, and the reply has no page
                // or total fields, unlike TMDB's fuzzy, paged search.
                val found = titles.filter { it.tv == tv && it.name.equals(query["query"], true) }
                // A more popular result with another title comes first; the title match must win.
                val decoy = found.map { JSONObject().put("id", 9000 + it.id).put(if (tv) "name" else "title", it.name + " 2").put("popularity", 99.0) }
                JSONObject().put("results", JSONArray(decoy + found.map { summary(it).put("popularity", 12.5) }))
            } else {
                // Query parameters are ignored here, and an unknown id throws instead of getting
                // TMDB's 404 reply.
                details(titles.first { it.id == path.substringAfterLast('/').toInt() })
            }
            val bytes = body.toString().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        server.address.port
    }

    private fun summary(t: Title) = JSONObject().put("id", t.id)
        .put(if (t.tv) "name" else "title", t.name).put(if (t.tv) "original_name" else "original_title", t.name)
        .put(if (t.tv) "first_air_date" else "release_date", t.date)

    private fun details(t: Title) = summary(t)
        .put("overview", "Overview of ${t.name}.")
        .put("vote_average", t.rating).put("vote_count", 321)
        .put("genres", JSONArray(t.genres.mapIndexed { i, g -> JSONObject().put("id", i).put("name", g) }))
        .put("poster_path", JSONObject.NULL)
        .apply {
            if (t.tv) {
                put("origin_country", JSONArray(t.countries)).put("episode_run_time", JSONArray(listOf(45)))
                put("created_by", JSONArray(listOf(JSONObject().put("name", "Lena Probe"))))
            } else {
                put("runtime", 104)
                put("production_countries", JSONArray(t.countries.map { JSONObject().put("iso_3166_1", "XX").put("name", it) }))
            }
            // Credits, videos and recommendations are added for this id whether or not
            // append_to_response asks for them, and never for other ids, whereas TMDB adds them
            // only on request.
            if (t.id == 1001) {
                put("credits", JSONObject()
                    .put("cast", JSONArray(listOf(JSONObject().put("name", "Anna Beispiel").put("character", "Hafenmeisterin"))))
                    .put("crew", JSONArray(listOf(JSONObject().put("job", "Writer").put("name", "Max Muster"), JSONObject().put("job", "Director").put("name", "Lena Probe")))))
                put("videos", JSONObject().put("results", JSONArray(listOf(
                    JSONObject().put("site", "YouTube").put("key", "teaser1").put("type", "Teaser").put("official", false),
                    JSONObject().put("site", "YouTube").put("key", "trailer1").put("type", "Trailer").put("official", true)
                ))))
                put("recommendations", JSONObject().put("results", JSONArray(listOf(
                    summary(titles.first { it.id == 1003 }).put("poster_path", JSONObject.NULL)
                ))))
            }
        }

    /** Sends MeinTvNetwork's TMDB calls to this server; any other outside host is refused. */
    fun redirect(context: Context) {
        MeinTvNetwork.initialize(context)
        // TMDB asks for a 15 s read timeout: the same setting keeps one client for all callers.
        AppSettings(context).readTimeoutMs = 15_000
        val client = MeinTvNetwork.client(15_000).newBuilder().addInterceptor(Interceptor { chain ->
            val url = chain.request().url
            check(url.host == "127.0.0.1" || url.host == "api.themoviedb.org") { "outside host ${url.host}" }
            val local = url.newBuilder().scheme("http").host("127.0.0.1").port(if (url.host == "127.0.0.1") url.port else port).build()
            chain.proceed(chain.request().newBuilder().url(local).build())
        }).build()
        MeinTvNetwork::class.java.getDeclaredField("cachedClient").apply { isAccessible = true }.set(null, client)
        synchronized(requests) { requests.clear() }
    }
}
