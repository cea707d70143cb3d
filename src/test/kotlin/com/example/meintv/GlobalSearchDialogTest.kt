/*
 * Exercises GlobalSearchDialog against the Xtream stub. It covers the dialog flow (typing, filter
 * chips, opening hits, reopening with restored state, forced reload, too-short queries) and calls
 * buildSearchRows directly for ranking, section limits and child-profile filtering. setUp resets
 * GlobalSearchDialog's pending restore source, the search catalogue and the EPG cache before each
 * test. Results are checked by polling: the main looper runs in 50 ms steps until the status text
 * shows hits or no hits. The view-walk helpers skip the RecyclerView's children and instead bind a
 * fresh holder for every adapter position, so the rows reflect every item, not only those laid
 * out.
 */
package com.example.meintv

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.meintv.GlobalSearchDialog.SearchFilter
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
class GlobalSearchDialogTest {
    private val xtream = StubPanel.xtream()
    /**
     * Every entry that the dialog hands to its open callback is collected here, in order.
     */
    private val opened = mutableListOf<MediaEntry>()
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        MeinTvNetwork.initialize(RuntimeEnvironment.getApplication())
        GlobalSearchCatalog.invalidate()
        GlobalSearchDialog.pendingRestoreSourceId = null
        EpgCache.programs = emptyMap()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @Test
    fun searchesChannelsProgrammesFilmsAndSeriesWithTheFilterChips() {
        val dialog = open()
        type(dialog, "hafen")
        // Header rows read "# label (count)". For this query, movies come before series.
        assertEquals(listOf("# Movies (1)", "Der stille Hafen", "# Series (1)", "Hafenwache"), rows(dialog))
        chip(dialog, "Series").performClick()
        waitForHits(dialog)
        assertEquals(listOf("# Series (1)", "Hafenwache"), rows(dialog))
        chip(dialog, "TV").performClick()
        type(dialog, "bundesliga")
        val tv = rows(dialog)
        // Under the TV filter, programmes come first and channels last.
        assertTrue(tv.first().startsWith("# Programmes") && "Bundesliga Live" in tv)
        assertEquals(listOf("# Channels (1)", "Bundesliga Arena"), tv.takeLast(2))
    }

    @Test
    fun openingAHitClosesTheSearchAndHandsOnItsEntry() {
        var dialog = open()
        type(dialog, "bundesliga")
        listOf("Bundesliga Arena", "Bundesliga Live", "Der stille Hafen", "Hafenwache").forEach { title ->
            if (title == "Der stille Hafen") type(dialog, "hafen")
            click(dialog, title)
            assertFalse(dialog.isShowing)
            dialog = open()
            waitForHits(dialog)
        }
        // A programme hit opens its channel.
        assertEquals(
            listOf(ContentKind.LIVE to "Bundesliga Arena", ContentKind.LIVE to "Bundesliga Arena", ContentKind.VOD to "Der stille Hafen", ContentKind.SERIES to "Hafenwache"),
            opened.map { it.kind to it.name }
        )
        // The series hit carries its series id, 301.
        assertEquals("301", opened.last().seriesId)
    }

    @Test
    fun reopeningRestoresTheLastQueryAndOffersTheHistory() {
        var dialog = open()
        type(dialog, "hafen")
        chip(dialog, "Movies").performClick()
        waitForHits(dialog)
        click(dialog, "Der stille Hafen")

        dialog = open()
        val input = view<EditText>(dialog)
        assertEquals("hafen", input.text.toString())
        // The filter chip used last comes back in the selected state.
        assertTrue(chip(dialog, "Movies").isSelected)
        waitForHits(dialog)
        assertEquals(listOf("# Movies (1)", "Der stille Hafen"), rows(dialog))

        val history = view<HorizontalScrollView>(dialog)
        // The history row is hidden while the input holds text and shown once it is empty. A
        // history chip reads "🕘 " plus the query, and clicking it refills the input.
        assertEquals(View.GONE, history.visibility)
        input.setText("")
        assertEquals(View.VISIBLE, history.visibility)
        chip(dialog, "🕘 hafen").performClick()
        assertEquals("hafen", input.text.toString())
    }

    @Test
    fun aForcedReloadFetchesTheCatalogueAnew() {
        val stale = MediaEntry("999", xtream.id, "Geisterschiff", ContentKind.VOD, group = "DE | Kino")
        // A cached VOD category 11 holds a title that the stub does not serve, so a search can
        // only find it from the cache until the reload fetches the catalogue again.
        ContentCacheStore(activity).writeCategory(xtream.id, ContentKind.VOD, "11", LoadResult(listOf(stale)))
        val dialog = open()
        type(dialog, "geister")
        assertEquals(listOf("# Movies (1)", "Geisterschiff"), rows(dialog))

        chip(dialog, "⟳ Reload").performClick()
        waitFor { status(dialog).startsWith("Keine Treffer für „geister“") }
        type(dialog, "hafen")
        assertTrue("Der stille Hafen" in rows(dialog))
    }

    @Test
    fun anEmptyOrTooShortQueryShowsNoHits() {
        val dialog = open()
        // Before any typing, the status shows the number of loaded items and the hint asking for
        // at least two characters.
        waitFor { status(dialog).matches(Regex("\\d+ Inhalte bereit • mindestens 2 Zeichen eingeben")) }
        listOf("a", " !? ").forEach { query ->
            view<EditText>(dialog).setText(query)
            idle()
            assertTrue(rows(dialog).isEmpty())
            assertTrue(status(dialog).endsWith("mindestens 2 Zeichen eingeben"))
        }
    }

    @Test
    fun tokensMatchInAnyOrderAndTitlesRankByWhereTheQueryStands() {
        val movies = listOf("Kai" to "Am Hafen", "Der stille Hafen" to null, "Hafen" to null, "Schiffshafen" to null, "Hafenwache" to null, "Zug" to null)
            .map { (name, description) -> MediaEntry(name, "s", name, ContentKind.VOD, description = description) }
        // Only movies are passed in, and header rows are dropped, so only the hit titles remain.
        fun titles(query: String) = buildSearchRows(query, SearchFilter.MOVIES, emptyList(), movies, emptyList(), activity)
            .filterIsInstance<GlobalSearchDialog.SearchRow.Result>().map { it.hit.title }

        // Ranking example: the exact title "Hafen" comes first, then a title that starts with the
        // query, then the query as a separate word, then inside a word, and last "Kai", which
        // matches only through its description "Am Hafen".
        assertEquals(listOf("Hafen", "Hafenwache", "Der stille Hafen", "Schiffshafen", "Kai"), titles("hafen"))
        // Every token must match, in any order.
        assertEquals(listOf("Der stille Hafen"), titles("hafen stille"))
        // normalized turns "STÍLLE" into a form that matches the title's "stille".
        assertEquals(listOf("Der stille Hafen"), titles(GlobalSearchDialog.normalized("STÍLLE")))
    }

    @Test
    fun eachSectionStopsAtItsLimit() {
        val movies = (1..80).map { MediaEntry("$it", "s", "Film $it", ContentKind.VOD) }
        // All 80 titles match "film", yet the result holds one header whose count is the limit,
        // plus that many hit rows.
        val rows = buildSearchRows("film", SearchFilter.ALL, emptyList(), movies, emptyList(), activity)
        val limit = GlobalSearchDialog.sectionLimit(GlobalSearchDialog.SearchSection.MOVIE)
        assertTrue(limit < movies.size)
        assertEquals(GlobalSearchDialog.SearchRow.Header("Movies", limit), rows.first())
        assertEquals(limit + 1, rows.size)
    }

    @Test
    fun childProfilesGetNoAdultHits() {
        val playlist = StubPanel.playlist()
        fun titles(query: String) = runBlocking {
            // Live entries come from the playlist and movies from the Xtream source, so one query
            // searches both.
            val live = GlobalSearchCatalog.loadKind(activity, playlist, ContentKind.LIVE)
            val movies = GlobalSearchCatalog.loadKind(activity, xtream, ContentKind.VOD)
            buildSearchRows(query, SearchFilter.ALL, live, movies, emptyList(), activity)
                .filterIsInstance<GlobalSearchDialog.SearchRow.Result>().map { it.hit.title }
        }
        assertEquals(listOf("Late Night Lounge"), titles("late night"))
        assertEquals(listOf("Schattenspiel"), titles("schattenspiel"))

        val profiles = ProfileStore(activity)
        val child = profiles.add("Kind")!!
        profiles.updateParentalSettings(child.id, isChild = true, maxAge = 12)
        profiles.select(child.id)
        // With a child profile limited to age 12, both hits that matched before now disappear.
        assertEquals(emptyList<String>(), titles("late night"))
        assertEquals(emptyList<String>(), titles("schattenspiel"))
    }

    private fun open(): Dialog {
        GlobalSearchDialog.show(activity, xtream) { opened += it }
        idle()
        return ShadowDialog.getLatestDialog()
    }

    private fun type(dialog: Dialog, query: String) {
        view<EditText>(dialog).setText(query)
        waitForHits(dialog)
    }

    /** Waits until every part has loaded and the query's rows are shown. */
    private fun waitForHits(dialog: Dialog) = waitFor { status(dialog).matches(Regex("\\d+ Treffer|Keine Treffer.*")) }

    private fun waitFor(check: () -> Boolean) {
        // The check runs up to 600 times, each round being 50 ms of looper time plus a 20 ms real
        // sleep; after that the test fails.
        repeat(600) {
            idle()
            if (check()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * This advances the main looper's clock by 50 ms, which runs every message due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * The status is the first non-empty TextView in tree order that is neither a Button nor an
     * EditText, so this depends on the dialog's layout order.
     */
    private fun status(dialog: Dialog) = views(dialog).filterIsInstance<TextView>()
        .first { it !is Button && it !is EditText && it.text.isNotEmpty() }.text.toString()

    private fun chip(dialog: Dialog, label: String) = views(dialog).filterIsInstance<Button>().first { it.text == label }

    private inline fun <reified T : View> view(dialog: Dialog): T = views(dialog).filterIsInstance<T>().first()

    private fun views(dialog: Dialog): List<View> {
        val all = mutableListOf<View>()
        fun walk(view: View) {
            all += view
            // Children of a RecyclerView are only the rows bound so far, so the walk stops there;
            // holders reads all rows through the adapter.
            if (view is ViewGroup && view !is RecyclerView) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(dialog.window!!.decorView)
        return all
    }

    /** Each row as the adapter binds it: "# title (count)" for a header, the title for a hit. */
    private fun holders(dialog: Dialog): List<View> {
        val recycler = view<RecyclerView>(dialog)
        val adapter = recycler.adapter as GlobalSearchDialog.SearchAdapter
        // A holder is created and bound for each position, so rows outside the visible area are
        // included too.
        return (0 until adapter.itemCount).map { position ->
            adapter.onCreateViewHolder(recycler, adapter.getItemViewType(position))
                .also { adapter.onBindViewHolder(it, position) }.itemView
        }
    }

    private fun rows(dialog: Dialog) = holders(dialog).map { row ->
        if (row is TextView) "# ${row.text}" else ((row as ViewGroup).getChildAt(0) as TextView).text.toString()
    }

    private fun click(dialog: Dialog, title: String) {
        // Header rows carry a "# " prefix, so a title can only match a hit row; the first matching
        // hit is the one clicked.
        holders(dialog)[rows(dialog).indexOf(title)].performClick()
        idle()
    }
}
