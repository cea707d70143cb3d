package com.example.meintv

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class TmdbMetadataServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestKeyStore.install()
        TmdbStub.redirect(context)
        TmdbMetadataService.clearMemoryCache()
    }

    @Test
    fun metadataOfAFilmAndASeriesIsReadFromTheResponse() = runBlocking {
        val film = MediaEntry("201", "xtream", "Der stille Hafen (2019) [4K]", ContentKind.VOD)
        // Without a token nothing is asked.
        assertNull(TmdbMetadataService.metadata(context, film))
        assertTrue(TmdbStub.requests.isEmpty())

        DiscoverySettings(context).tmdbReadAccessToken = "test-token"
        val movie = TmdbMetadataService.metadata(context, film)!!
        assertEquals(1001, movie.tmdbId)
        assertEquals("Der stille Hafen", movie.title)
        assertEquals(2019, movie.year)
        assertEquals(7.4, movie.rating, 0.0)
        assertEquals(104, movie.runtimeMinutes)
        assertEquals(listOf("Drama", "Krimi"), movie.genres)
        assertEquals(listOf("Germany"), movie.countries)
        assertEquals("Lena Probe", movie.directorOrCreator)
        assertEquals(TmdbMetadataService.Person("Anna Beispiel", "Hafenmeisterin"), movie.cast.single())
        assertEquals("trailer1", movie.trailerYoutubeKey)
        assertEquals(TmdbMetadataService.Recommendation(1003, "The Long Road North", 2017, null), movie.recommendations.single())
        assertNull(movie.posterUrl)
        assertTrue(TmdbStub.requests.all { it.endsWith("Bearer test-token") })

        val series = TmdbMetadataService.metadata(context, MediaEntry("301", "xtream", "Hafenwache", ContentKind.SERIES))!!
        assertEquals(ContentKind.SERIES, series.kind)
        assertEquals("2020-01-09", series.releaseDate)
        assertEquals(listOf("DE"), series.countries)
        assertEquals("Lena Probe", series.directorOrCreator)
        assertEquals(45, series.runtimeMinutes)

        // Read back from the disk cache without asking again.
        TmdbMetadataService.clearMemoryCache()
        TmdbStub.requests.clear()
        assertEquals(movie, TmdbMetadataService.metadata(context, film))
        assertTrue(TmdbStub.requests.isEmpty())
        assertNull(TmdbMetadataService.metadata(context, MediaEntry("303", "xtream", "Das leere Haus", ContentKind.SERIES)))
    }
}
