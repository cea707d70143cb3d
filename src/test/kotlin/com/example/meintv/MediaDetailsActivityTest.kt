/*
 * Tests MediaDetailsActivity and MovieDetailDialog against StubPanel's Xtream source, with TMDB
 * requests sent to TmdbStub. Each test opens the screen from an intent built by
 * MediaEntryIntent.put, then clicks buttons found by their text. Assertions check stored
 * favourites and the extras of the activity each button starts. The TMDB memory cache is cleared
 * in @Before, so metadata from one test cannot satisfy another's wait.
 */
package com.example.meintv

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The plain Application is used in place of the app's own.
 */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class MediaDetailsActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val xtream = StubPanel.xtream()

    @Before
    fun setUp() {
        TestKeyStore.install()
        // TMDB requests go to TmdbStub before any screen is opened.
        TmdbStub.redirect(context)
        TmdbMetadataService.clearMemoryCache()
        // The source is saved, so the details screen can resolve the items' source id "xtream".
        SourceStore(context).save(xtream)
    }

    /**
     * Builds the details screen's intent with the item packed in by MediaEntryIntent.
     */
    private fun open(item: MediaEntry) =
        Robolectric.buildActivity(MediaDetailsActivity::class.java, MediaEntryIntent.put(Intent(context, MediaDetailsActivity::class.java), item)).setup().get()

    @Test
    fun filmPopupPlaysFavouritesShowsSimilarTitlesAndTheTrailer() {
        // With a read token stored, the wait below expects the similar title 203 to appear as a
        // button.
        DiscoverySettings(context).tmdbReadAccessToken = "test-token"
        val film = ContentRepository.load(xtream, ContentKind.VOD).items.first { it.id == "201" }
        val activity = open(film)
        val root = activity.window.decorView
        // Similar titles arrive asynchronously, so the test waits until the button is in the view
        // tree.
        waitUntil { root.allViews().any { it is Button && it.text == "The Long Road North" } }

        root.textView(tr("☆  Favorit", "☆  Favorite")).performClick()
        assertTrue(LibraryStore(context).isFavorite(film))
        // After the toggle, the label switches from the hollow star to the filled one.
        assertEquals(tr("★  Favorit", "★  Favorite"), root.textView(tr("★  Favorit", "★  Favorite")).text.toString())

        root.textView("Trailer").performClick()
        assertEquals("https://www.youtube.com/watch?v=trailer1", shadowOf(activity).nextStartedActivity.dataString)

        root.textView("The Long Road North").performClick()
        // Tapping a similar title opens another details intent carrying item 203.
        assertEquals("203", MediaEntryIntent.get(shadowOf(activity).nextStartedActivity)!!.id)

        // Full screen starts PlayerActivity with the film's stream URL, kind VOD, and the overview
        // text as description.
        root.textView("▶ ${tr("Vollbild", "Full screen")}").performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.meintv.PlayerActivity", play.component!!.className)
        assertEquals(film.streamUrl, play.getStringExtra("url"))
        assertEquals("VOD", play.getStringExtra("kind"))
        assertEquals("Overview of Der stille Hafen.", play.getStringExtra("description"))
    }

    @Test
    fun seriesPopupOpensTheSeriesScreen() {
        val series = MediaEntry("301", "xtream", "Hafenwache", ContentKind.SERIES, logo = "${StubPanel.url}/logo/hafenwache.png", seriesId = "301")
        val activity = open(series)
        val root = activity.window.decorView
        // A series offers no visible download button.
        assertFalse(root.allViews().any { it is Button && it.isShown && it.text.contains(tr("Herunterladen", "Download")) })
        root.textView("▶ ${tr("Vollbild", "Full screen")}").performClick()
        val next = shadowOf(activity).nextStartedActivity
        // For a series, full screen opens SeriesActivity with the id, source, name and logo as
        // extras.
        assertEquals(SeriesActivity::class.java.name, next.component!!.className)
        assertEquals("301", next.getStringExtra("series_id"))
        assertEquals("xtream", next.getStringExtra("source_id"))
        assertEquals("Hafenwache", next.getStringExtra("name"))
        assertEquals(series.logo, next.getStringExtra("series_logo"))
    }

    /**
     * The dialog reads favourite state through the first lambda and toggles it through the second.
     * The label follows each toggle, the badge shows the group in upper case, and play runs the
     * third lambda and closes the dialog.
     */
    @Test
    fun movieDetailDialogPlaysAndFavourites() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val film = MediaEntry("203", "xtream", "The Long Road North", ContentKind.VOD, group = "UK | Movies", description = "Two brothers drive north.")
        var favourite = false
        var played = false
        MovieDetailDialog.show(activity, film, { favourite }, { favourite = !favourite }, { played = true })
        val dialog = ShadowDialog.getLatestDialog()
        val favouriteButton = dialog.findViewById<Button>(R.id.movieDetailFavorite)!!
        assertEquals("☆ Favorit", favouriteButton.text.toString())
        favouriteButton.performClick()
        assertEquals("★ Favorit", favouriteButton.text.toString())
        assertEquals("UK | MOVIES", dialog.findViewById<android.widget.TextView>(R.id.movieDetailBadge)!!.text.toString())
        dialog.findViewById<View>(R.id.movieDetailPlay)!!.performClick()
        assertTrue(played)
        assertFalse(dialog.isShowing)
    }
}
