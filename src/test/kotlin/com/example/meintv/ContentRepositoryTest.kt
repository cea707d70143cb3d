/*
 * Runs ContentRepository, EpgRepository and StartupPreloader under Robolectric against StubPanel's
 * playlist and Xtream sources. The tests cover an M3U playlist with its XMLTV guide; an Xtream
 * account through account info, categories, films, series episodes, short EPG and catchup URLs;
 * the startup preload together with its disk cache; and the failing paths. The expected ids, names
 * and counts, such as channels 101 and 102 or four VOD items, mirror what the stub serves. The
 * guide checks compare programme times with the real clock, so the stub must serve programmes that
 * span the current moment.
 */
package com.example.meintv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentRepositoryTest {
    /**
     * One Xtream source is shared by all tests; errorPathsThrow derives a variant with a different
     * server through copy.
     */
    private val xtream = StubPanel.xtream()

    @Test
    fun playlistWithItsXmltvGuide() {
        val result = ContentRepository.load(StubPanel.playlist(), ContentKind.LIVE)
        val sport = result.items.first { it.tvgId == "sportkanal1.de" }
        assertEquals("Sportkanal 1 HD", sport.name)
        assertEquals("DE | Sport", sport.group)
        // The kind decides what a playlist load keeps: LIVE keeps no entry whose stream URL
        // contains "/movie/", while VOD from the same playlist yields exactly four entries.
        assertTrue(result.items.none { "/movie/" in it.streamUrl.orEmpty() })
        assertEquals(4, ContentRepository.load(StubPanel.playlist(), ContentKind.VOD).items.size)

        // The playlist must carry a guide URL. The guide is asked for one tvg id only, and the
        // returned keys show that other channels are dropped.
        val guide = EpgRepository.load(result.epgUrl!!, setOf("sportkanal1.de"))
        assertEquals(setOf("sportkanal1.de"), guide.keys)
        val now = System.currentTimeMillis()
        assertTrue(guide.getValue("sportkanal1.de").any { it.start <= now && now < it.stop })
    }

    @Test
    fun xtreamAccountWithItsCatalogue() {
        val account = ContentRepository.loadXtreamAccountInfo(xtream)
        assertEquals("Active", account.status)
        assertEquals(1, account.maxConnections)

        val live = ContentRepository.loadCategories(xtream, ContentKind.LIVE)
        assertEquals(ContentCategory("1", "DE | Sport"), live.first())
        val channels = ContentRepository.loadCategory(xtream, ContentKind.LIVE, live.first()).items
        assertEquals(listOf("101", "102"), channels.map { it.id })
        val archived = channels.first()
        assertEquals("DE | Sport", archived.group)
        assertTrue(archived.catchupAvailable)
        // A live stream URL is built as server, "/live/", user name, password, then the stream id
        // with ".ts".
        assertEquals("${StubPanel.url}/live/tester/secret123/101.ts", archived.streamUrl)

        val film = ContentRepository.load(xtream, ContentKind.VOD).items.first { it.id == "202" }
        assertEquals("Berlin, Nacht und Nebel", film.name)
        assertEquals("2021", film.secondaryText)
        assertTrue(film.streamUrl!!.endsWith("/movie/tester/secret123/202.mkv"))

        val series = ContentRepository.load(xtream, ContentKind.SERIES).items.first { it.id == "301" }
        val episodes = ContentRepository.loadSeriesEpisodes(xtream, series.seriesId!!)
        // Episodes come back ordered by season and then by episode number. Series 303 has none,
        // which gives an empty list rather than an exception.
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), episodes.map { it.season to it.episodeNumber })
        assertTrue(ContentRepository.loadSeriesEpisodes(xtream, "303").isEmpty())

        val now = System.currentTimeMillis()
        // With a limit of 3, exactly three entries come back, and the first one is airing now.
        val next = ContentRepository.loadShortEpg(xtream, archived, 3)
        assertEquals(3, next.size)
        assertTrue(next.first().start <= now && now < next.first().stop)

        val replay = ContentRepository.loadCatchupEpg(xtream, archived).first { it.catchupAvailable }
        assertTrue(replay.stop <= now)
        val url = ContentRepository.xtreamCatchupUrl(xtream, archived, replay)
        // The URL path holds "timeshift", the credentials, a fixed 30, a start stamp shaped like
        // yyyy-MM-dd:HH-mm, and the stream id.
        assertTrue(url.matches(Regex(".*/timeshift/tester/secret123/30/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101\\.ts")))
        // A HEAD request to the built URL must answer 200, so the stub must also serve the
        // timeshift path.
        assertEquals(200, okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).head().build()).execute().use { it.code })
    }

    @Test
    fun startupPreloadWarmsEveryKindOfTheCurrentSource() = kotlinx.coroutines.runBlocking {
        TestKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        val store = SourceStore(context)
        store.save(xtream)
        // Preloading fills an in-memory snapshot for each kind; for LIVE, the first category, id
        // "1", is selected and its channels loaded.
        StartupPreloader.prewarmSource(context, store.current()!!, store)
        val live = StartupPreloader.snapshot(xtream.id, ContentKind.LIVE)!!
        assertEquals("1", live.selectedCategory?.id)
        assertEquals(listOf("101", "102"), live.items.map { it.id })
        assertNotNull(StartupPreloader.snapshot(xtream.id, ContentKind.VOD))
        assertNotNull(StartupPreloader.snapshot(xtream.id, ContentKind.SERIES))
        // What the preload fetched is read back from disk at the next start.
        val restarted = ContentCacheStore(context)
        assertEquals(live.categories, restarted.readCategories(xtream.id, ContentKind.LIVE)?.categories)
        assertEquals(live.items, restarted.readCategory(xtream.id, ContentKind.LIVE, "1")?.items)
    }

    @Test
    fun errorPathsThrow() {
        assertFails { ContentRepository.loadXtreamAccountInfo(StubPanel.xtream(password = "wrong")) }
        assertFails { ContentRepository.load(StubPanel.playlist("/empty.m3u"), ContentKind.LIVE) }
        // Port 0 binds any free port, and closing the socket at once leaves a port on which
        // connections are refused.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        assertFails { ContentRepository.loadCategories(xtream.copy(xtreamServer = "http://127.0.0.1:$closed"), ContentKind.LIVE) }
        // Playlist sources have no network guide.
        assertTrue(ContentRepository.loadShortEpg(StubPanel.playlist(), MediaEntry("1", "m3u", "x", ContentKind.LIVE), 4).isEmpty())
    }

    /**
     * runCatching catches every Throwable, so any exception type counts as the expected failure.
     */
    private fun assertFails(block: () -> Unit) {
        assertFalse(runCatching(block).isSuccess)
    }
}
