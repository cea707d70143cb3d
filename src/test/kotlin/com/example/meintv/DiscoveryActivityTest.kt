/*
 * Drives DiscoveryActivity under Robolectric against the Xtream stub. Before each test the source
 * is saved and the search catalogue and metadata memory cache are cleared. Rows are read by
 * finding a heading TextView and collecting the Button texts of the view that follows it; filters
 * are changed by clicking a filter label and then a choice in the newest dialog. The tests check
 * the personal "For you" order built from favourites and recent titles, the kind, genre and
 * country filters, the random suggestion handed to MediaDetailsActivity, enrichment once a
 * metadata token is saved, and that a child profile hides adult-rated films.
 */
package com.example.meintv

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class DiscoveryActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val xtream = StubPanel.xtream()
    /**
     * The "DE | Kino" category, id 11, is loaded only on first use. That happens inside a test,
     * after setUp has saved the source.
     */
    private val films by lazy { ContentRepository.loadCategory(xtream, ContentKind.VOD, ContentCategory("11", "DE | Kino")).items }
    /**
     * As a getter, this re-reads the label on every use instead of fixing it at construction.
     */
    private val allCountries get() = tr("Alle Länder", "All countries")

    @Before
    fun setUp() {
        TestKeyStore.install()
        TmdbStub.redirect(context)
        TmdbMetadataService.clearMemoryCache()
        GlobalSearchCatalog.invalidate()
        SourceStore(context).save(xtream)
    }

    private fun open(): DiscoveryActivity {
        val activity = Robolectric.buildActivity(DiscoveryActivity::class.java).setup().get()
        // Opening is complete once the status equals the ready text with %1 filled in, for example
        // "Discover ready • All countries".
        waitUntil { activity.status.text == tr("Entdecken bereit • %1", "Discover ready • %1").replace("%1", allCountries) }
        return activity
    }

    /** The titles of the row under the given heading, or null when the row is not shown. */
    private fun DiscoveryActivity.row(title: String): List<String>? {
        // Buttons are excluded because Button is itself a TextView, and a tile could carry the
        // same text as a heading. If no heading matches, the row counts as not shown.
        val header = window.decorView.allViews().firstOrNull { it is TextView && it !is Button && it.text.toString() == title } ?: return null
        val parent = header.parent as ViewGroup
        // The row is the sibling right after the heading in the same parent; its Button texts come
        // back in view-tree order.
        return parent.getChildAt(parent.indexOfChild(header) + 1).allViews().filterIsInstance<Button>().map { it.text.toString() }
    }

    private fun DiscoveryActivity.choose(filter: String, choice: String) {
        window.decorView.textView(filter).performClick()
        // The choice is looked up in the most recent dialog, which the click on the filter label
        // has just opened.
        ShadowDialog.getLatestDialog().window!!.decorView.textView(choice).performClick()
    }

    @Test
    fun rowsWithPersonalOrderKindFilterAndRandomSuggestion() {
        LibraryStore(context).toggleFavorite(films.first { it.id == "201" })
        val activity = open()
        // The favourite's kind and group weigh; ties go by name; the favourite itself is left out.
        assertEquals(listOf("Berlin, Nacht und Nebel", "Schattenspiel", "The Long Road North"), activity.row(tr("Für dich", "For you")))
        assertEquals(4, activity.row(tr("Filme", "Movies"))!!.size)
        assertEquals(listOf("Hafenwache", "Das leere Haus", "Northern Lights Station"), activity.row(tr("Serien", "Series")))
        // Without metadata, no Top rated row is built at all.
        assertNull(activity.row(tr("Top bewertet", "Top rated")))

        // With only series chosen, both the Movies row and the For you row disappear.
        activity.choose(tr("Filme & Serien", "Movies & series"), tr("Serien", "Series"))
        assertNull(activity.row(tr("Filme", "Movies")))
        assertNull(activity.row(tr("Für dich", "For you")))

        activity.window.decorView.textView(tr("🎲  Zufall", "🎲  Random")).performClick()
        // The random pick starts MediaDetailsActivity and passes along the active kind filter,
        // SERIES, together with the random flag.
        val random = shadowOf(activity).nextStartedActivity
        assertEquals(MediaDetailsActivity::class.java.name, random.component!!.className)
        assertTrue(random.getBooleanExtra("random_suggestion", false))
        assertEquals("SERIES", random.getStringExtra("random_kind"))
        val first = MediaEntryIntent.get(random)!!
        assertEquals(ContentKind.SERIES, first.kind)

        // The popup swaps in another series in place.
        val details = Robolectric.buildActivity(MediaDetailsActivity::class.java, random).setup().get()
        details.window.decorView.textView(tr("🎲  Zufall", "🎲  Random")).performClick()
        val shown = details.window.decorView.allViews().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(shown.none { it == first.name })
        // After the swap, the first title is gone and some series from the activity's list is
        // shown instead.
        assertTrue(shown.any { it in activity.series.map(MediaEntry::name) })
    }

    @Test
    fun metadataSettingsEnrichRowsAndTheGenreFilter() {
        val activity = open()
        activity.window.decorView.textView(tr("Metadaten", "Metadata")).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The metadata dialog holds exactly one EditText. The token is saved only when the
        // positive button is pressed, and it is awaited through DiscoverySettings.
        dialog.window!!.decorView.allViews().filterIsInstance<EditText>().single().setText("test-token")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { DiscoverySettings(context).tmdbReadAccessToken == "test-token" }

        // Filled in, this reads "4 movies • 3 series • All countries • 6 titles enriched".
        val enriched = tr("%1 Filme • %2 Serien • %3 • %4 Titel angereichert", "%1 movies • %2 series • %3 • %4 titles enriched")
            .replace("%1", "4").replace("%2", "3").replace("%3", allCountries).replace("%4", "6")
        waitUntil { activity.status.text == enriched }
        assertEquals(
            listOf("Northern Lights Station", "The Long Road North", "Hafenwache", "Der stille Hafen", "Berlin, Nacht und Nebel", "Schattenspiel"),
            activity.row(tr("Top bewertet", "Top rated"))
        )
        assertEquals(listOf("Schattenspiel", "Berlin, Nacht und Nebel"), activity.row(tr("Neu erschienen", "Newly released"))!!.take(2))

        // One title can sit in several genre rows: "Der stille Hafen" appears under both Krimi and
        // Drama.
        activity.choose(tr("Alle Genres", "All genres"), "Krimi")
        assertEquals(listOf("Der stille Hafen", "Schattenspiel", "Hafenwache"), activity.row("Krimi"))
        assertEquals(listOf("Der stille Hafen"), activity.row("Drama"))
        activity.choose(allCountries, "Germany")
        // The country filter leaves two films and no series, so the Series row is dropped.
        assertEquals(listOf("Der stille Hafen", "Schattenspiel"), activity.row(tr("Filme", "Movies")))
        assertNull(activity.row(tr("Serien", "Series")))

        activity.window.decorView.textView(tr("Metadaten", "Metadata")).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitUntil { DiscoverySettings(context).tmdbReadAccessToken == "" }
    }

    @Test
    fun recentTitlesDropInThePersonalOrder() {
        LibraryStore(context).toggleFavorite(films.first { it.id == "201" })
        LibraryStore(context).addRecent(films.first { it.id == "202" })
        // Berlin would lead, but a recent title loses 5 points; the rest tie and go by name.
        assertEquals(listOf("Schattenspiel", "The Long Road North"), open().row(tr("Für dich", "For you")))
    }

    @Test
    fun aChildProfileSeesNoAdultRatedTitles() {
        val profiles = ProfileStore(context)
        // add returns null on failure, so !! makes the test fail there. The profile becomes a
        // child profile with an age limit of 12 and is selected before the activity opens, which
        // leaves three of the four films in the Movies row.
        val child = profiles.add("Kind")!!
        profiles.updateParentalSettings(child.id, true, 12)
        profiles.select(child.id)
        val movies = open().row(tr("Filme", "Movies"))!!
        assertEquals(listOf("Der stille Hafen", "Berlin, Nacht und Nebel", "The Long Road North"), movies)
    }
}
