/*
 * onCreate needs a current source and finishes without one. It then builds the views, shows any
 * catalogs already in memory, starts TMDB enrichment and launches loadDiscoveryCatalogs with the
 * cached references. The fields movies, series, metadata and the three filters are shared state,
 * and render() rebuilds every row from them. Each filter choice sets one field and calls render.
 * The file-level showCurrent forwards to the method of the same name.
 */
package com.example.meintv

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The Discover screen of the current source: films and series from GlobalSearchCatalog, enriched
 * by TMDB when a token is set, in a personalised row and sorted rows, with kind, genre and country
 * filters and a random pick. The view tree is built in code.
 */
class DiscoveryActivity : AppCompatActivity() {
    /**
     * Set in onCreate before buildUi; without a current source the activity finishes before
     * anything reads it.
     */
    internal lateinit var source: SourceProfile
    /**
     * These lists are empty until a catalog is assigned. Rendering, the filter dialogs and
     * enrichment all read them.
     */
    internal var movies: List<MediaEntry> = emptyList()
    internal var series: List<MediaEntry> = emptyList()
    /** TMDB data keyed by MediaEntry.stableKey(). */
    internal val metadata = mutableMapOf<String, TmdbMetadataService.Metadata>()
    internal lateinit var status: TextView
    private lateinit var rows: LinearLayout
    private lateinit var kindButton: Button
    private lateinit var genreButton: Button
    private lateinit var countryButton: Button
    /**
     * null means no filter. Values are compared directly with item.kind and with the genres and
     * countries in metadata.
     */
    private var kindFilter: ContentKind? = null
    private var genreFilter: String? = null
    private var countryFilter: String? = null
    /**
     * Kept so that a later loadMetadataRows call cancels the earlier enrichment before starting a
     * new one.
     */
    private var metadataJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = SourceStore(this).current() ?: run {
            finish()
            return
        }
        buildUi()
        // The cached lists are wrapped in Ref holders, which are passed on to
        // loadDiscoveryCatalogs.
        val cachedMovies = Ref.ObjectRef<List<MediaEntry>?>().apply {
            element = GlobalSearchCatalog.cachedKind(this@DiscoveryActivity, source, ContentKind.VOD)
        }
        val cachedSeries = Ref.ObjectRef<List<MediaEntry>?>().apply {
            element = GlobalSearchCatalog.cachedKind(this@DiscoveryActivity, source, ContentKind.SERIES)
        }
        // Kinds held in memory are shown at once; loadDiscoveryCatalogs only fills the missing ones.
        movies = cachedMovies.element.orEmpty()
        series = cachedSeries.element.orEmpty()
        status.text = UiText.detail(this, "Entdecken wird geladen…", "Loading Discover…")
        // Draws whatever is already cached while the status line says that loading continues.
        render()
        // The candidates are taken from the lists as they are now. Titles that arrive later need
        // another call to be enriched.
        loadMetadataRows()
        lifecycleScope.launch { loadDiscoveryCatalogs(cachedMovies, cachedSeries) }
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
        }
        root.addView(TextView(this).apply {
            text = UiText.detail(this@DiscoveryActivity, "Entdecken", "Discover")
            textSize = 24f
            typeface = Typeface.DEFAULT_BOLD
        })
        // These three labels are set by render, because they change with the filters.
        kindButton = headerButton { showKindFilter() }
        genreButton = headerButton { showGenreFilter() }
        countryButton = headerButton { showCountryFilter() }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(kindButton)
            addView(genreButton)
            addView(countryButton)
            addView(headerButton { showRandomSuggestion() }.apply { text = UiText.detail(this@DiscoveryActivity, "🎲  Zufall", "🎲  Random") })
            addView(headerButton { DiscoverySettingsDialog.show(this@DiscoveryActivity, DiscoveryMetadataRefresh(this@DiscoveryActivity)) }.apply {
                text = UiText.detail(this@DiscoveryActivity, "Metadaten", "Metadata")
            })
        }
        // The header scrolls sideways so that all five buttons stay reachable on narrow screens.
        root.addView(HorizontalScrollView(this).apply { addView(header) })
        status = TextView(this).apply { setPadding(0, dp(8), 0, dp(8)) }
        root.addView(status)
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(rows)
        // The whole page scrolls vertically, and each content row scrolls horizontally by itself.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /** Films and series that pass the kind, genre and country filters. */
    private fun filteredItems(): List<MediaEntry> = (movies + series).distinctBy(FilteredDiscoveryKey).filter { item ->
        val data = metadata[item.stableKey()]
        (kindFilter == null || item.kind == kindFilter) &&
            (genreFilter == null || data?.genres?.contains(genreFilter) == true) &&
            (countryFilter == null || data?.countries?.contains(countryFilter) == true)
    }

    /** Rebuilds every row from movies, series, metadata and the filters. */
    internal fun render() {
        // The labels are refreshed on every render so they always show the active filters.
        kindButton.text = when (kindFilter) {
            ContentKind.VOD -> UiText.detail(this, "Filme", "Movies")
            ContentKind.SERIES -> UiText.detail(this, "Serien", "Series")
            else -> UiText.detail(this, "Filme & Serien", "Movies & series")
        }
        genreButton.text = genreFilter ?: UiText.detail(this, "Alle Genres", "All genres")
        countryButton.text = activeCountryFilterLabel()
        // The filtered list is computed once, and every row below takes its titles from it.
        val items = filteredItems()
        // All rows are rebuilt from scratch on every call, so no stale row survives a filter
        // change.
        rows.removeAllViews()
        addRow(UiText.detail(this, "Für dich", "For you"), personalized(items))
        addRow(
            UiText.detail(this, "Top bewertet", "Top rated"),
            items.filter { (metadata[it.stableKey()]?.rating ?: 0.0) > 0.0 }.sortedWith(compareRatingDescending(metadata))
        )
        addRow(
            UiText.detail(this, "Neu erschienen", "Newly released"),
            items.filter { !metadata[it.stableKey()]?.releaseDate.isNullOrBlank() }.sortedWith(compareReleaseDateDescending(metadata))
        )
        // One row for each of the most frequent genres.
        genreCounts(items).sortedWith(compareCountDescending).take(GENRE_ROWS).forEach { (genre, _) ->
            addRow(genre, items.filter { metadata[it.stableKey()]?.genres?.contains(genre) == true })
        }
        // With a kind filter set, one of these two rows comes out empty, and addRow skips it.
        addRow(UiText.detail(this, "Filme", "Movies"), items.filter { it.kind == ContentKind.VOD })
        addRow(UiText.detail(this, "Serien", "Series"), items.filter { it.kind == ContentKind.SERIES })
        // This applies only when every addRow above skipped its empty list.
        if (rows.childCount == 0) {
            rows.addView(TextView(this).apply {
                text = UiText.detail(this@DiscoveryActivity, "Keine Titel für diese Auswahl.", "No titles for this selection.")
            })
        }
    }

    /**
     * Titles ranked by what the profile marked as favourite or opened recently: kinds, groups and
     * TMDB genres of those titles weigh, favourites themselves are left out.
     */
    private fun personalized(items: List<MediaEntry>): List<MediaEntry> {
        // Favourites and recent titles are read again on each render, so changes in the library
        // show up next time.
        val library = LibraryStore(this)
        val favorites = library.favorites(source.id)
        val recent = library.recent(source.id)
        // A title that is both a favourite and recent is counted twice in every weight.
        val liked = favorites + recent
        // Counts become weights: three liked films and one liked series give VOD 3.0 and SERIES
        // 1.0. Genre weights count only liked titles that have metadata.
        val kindWeights = liked.groupingBy { it.kind }.eachCount().mapValues { it.value.toDouble() }
        val groupWeights = liked.mapNotNull { it.group?.trim() }.groupingBy { it }.eachCount().mapValues { it.value.toDouble() }
        val genreWeights = liked.flatMap { metadata[it.stableKey()]?.genres.orEmpty() }
            .groupingBy { it }.eachCount().mapValues { it.value.toDouble() }
        // The pipeline drops favourites by key, scores the rest, keeps positive scores, sorts with
        // the given comparator and unwraps the items.
        return items
            .filterNot(isPersonalizedFavorite(favorites.map(selectMediaKey).toSet()))
            .map(buildPersonalizedScorer(kindWeights, this, recent.map(selectMediaKey).toSet(), groupWeights, genreWeights))
            .filter(isPersonalizedPositive)
            .sortedWith(comparePersonalizedScoreThenName(comparePersonalizedScoreDescending()))
            .map(selectPersonalizedItem)
    }

    private fun addRow(title: String, items: List<MediaEntry>) {
        // An empty list adds neither a title nor a row.
        if (items.isEmpty()) return
        rows.addView(TextView(this).apply {
            text = title
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(14), 0, dp(6))
        })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // At most ROW_LIMIT buttons are shown; further titles in the list are not displayed.
        items.take(ROW_LIMIT).forEach { entry ->
            row.addView(
                Button(this).apply {
                    text = entry.name
                    isAllCaps = false
                    setOnClickListener {
                        // Each button opens the details screen with its entry stored in the
                        // intent.
                        startActivity(MediaEntryIntent.put(Intent(this@DiscoveryActivity, MediaDetailsActivity::class.java), entry))
                    }
                },
                LinearLayout.LayoutParams(dp(170), dp(76)).apply { marginEnd = dp(9) }
            )
        }
        rows.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        })
    }

    /** Starts the details popup in random mode on a title of the current selection. */
    private fun showRandomSuggestion() {
        // The pick is drawn from the filtered titles, so it respects all three filters.
        val item = DiscoveryRandomSuggestions.pick(filteredItems(), kindFilter)
        if (item == null) {
            Toast.makeText(this, UiText.detail(this, "Keine Titel für diese Auswahl.", "No titles for this selection."), Toast.LENGTH_SHORT).show()
            return
        }
        // The extras flag random mode and pass the kind filter's name, or "ALL" when no kind
        // filter is set.
        startActivity(
            MediaEntryIntent.put(Intent(this, MediaDetailsActivity::class.java), item)
                .putExtra("random_suggestion", true)
                .putExtra("random_kind", kindFilter?.name ?: "ALL")
        )
    }

    private fun showKindFilter() {
        // Each choice's key is the kind's name, or "ALL" for no filter. Choosing it sets
        // kindFilter and re-renders.
        showFilterDialog(
            UiText.detail(this, "Art", "Type"),
            listOf(
                null to UiText.detail(this, "Filme & Serien", "Movies & series"),
                ContentKind.VOD to UiText.detail(this, "Filme", "Movies"),
                ContentKind.SERIES to UiText.detail(this, "Serien", "Series")
            ).map { (kind, label) ->
                FilterChoice(kind?.name ?: "ALL", label, kindFilter == kind) { kindFilter = kind; render() }
            }
        )
    }

    private fun showGenreFilter() {
        // The genres are counted over all films and series, not only the filtered ones, most
        // frequent first.
        val genres = genreCounts(movies + series).sortedWith(compareGenreCountDescending).map { it.key }
        showFilterDialog(
            "Genre",
            listOf(FilterChoice("", UiText.detail(this, "Alle Genres", "All genres"), genreFilter == null) { genreFilter = null; render() }) +
                genres.map { genre -> FilterChoice(genre, genre, genreFilter == genre) { genreFilter = genre; render() } }
        )
    }

    private fun showCountryFilter() {
        // Countries are counted the same way, over every title that has metadata.
        val countries = (movies + series).flatMap { metadata[it.stableKey()]?.countries.orEmpty() }
            .groupingBy { it }.eachCount().entries.sortedWith(compareCountryCountDescending).map { it.key }
        showFilterDialog(
            UiText.detail(this, "Land", "Country"),
            listOf(FilterChoice("", UiText.detail(this, "Alle Länder", "All countries"), countryFilter == null) { countryFilter = null; render() }) +
                countries.map { country -> FilterChoice(country, country, countryFilter == country) { countryFilter = country; render() } }
        )
    }

    /**
     * The Ref lets the buttons' click handler dismiss a dialog that is only created after the
     * buttons.
     */
    private fun showFilterDialog(title: String, choices: List<FilterChoice>) {
        val dialogRef = Ref.ObjectRef<AlertDialog>()
        val dismiss = FilterDialogDismiss(dialogRef)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        choices.forEach { choice ->
            list.addView(Button(this).apply {
                text = if (choice.selected) "✓  ${choice.label}" else choice.label
                isAllCaps = false
                setOnClickListener {
                    // The choice is applied first, which re-renders the rows, and the dialog
                    // closes afterwards.
                    choice.apply()
                    dismiss()
                }
            })
        }
        // The Ref is filled before show() returns, and so before any button can be clicked.
        dialogRef.element = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(ScrollView(this).apply { addView(list) })
            .setNegativeButton(UiText.text(this, UiText.Key.CLOSE), null)
            .show()
    }

    /**
     * Every genre of a title is counted, so a title with two genres adds one to each.
     */
    private fun genreCounts(items: List<MediaEntry>): List<Map.Entry<String, Int>> =
        items.flatMap { metadata[it.stableKey()]?.genres.orEmpty() }.groupingBy { it }.eachCount().entries.toList()

    internal fun activeCountryFilterLabel(): String =
        countryFilter ?: UiText.detail(this, "Alle Länder", "All countries")

    /** Sets the status line (%1 is the country filter) and shows the changed lists. */
    internal fun showCurrent(de: String, en: String) {
        // For example, "%1" in the chosen text becomes the country filter's label, or "All
        // countries".
        status.text = UiText.detail(this, de, en).replace("%1", activeCountryFilterLabel())
        render()
    }

    /** Enriches titles without metadata in the background when a TMDB token is set. */
    internal fun loadMetadataRows() {
        // When TMDB is switched off, nothing is loaded and the metadata already held stays in
        // place.
        if (!DiscoverySettings(this).tmdbEnabled) return
        metadataJob?.cancel()
        // Only titles that have no metadata entry yet are fetched again.
        val candidates = (movies + series).filter { it.stableKey() !in metadata }
        metadataJob = lifecycleScope.launch { fillMetadataRows(candidates) }
    }

    /** Index 0 holds the film preview, index 1 the series preview. */
    internal suspend fun previewCatalogs(needMovies: Boolean, needSeries: Boolean): List<List<MediaEntry>> =
        coroutineScope { loadPreviews(this@DiscoveryActivity, needMovies, needSeries) }.map { it.orEmpty() }

    /**
     * coroutineScope returns only when all child work of the load has finished, and a failure in
     * any child fails the whole call.
     */
    internal suspend fun refreshCatalogs(
        moviesFresh: Boolean,
        cachedMovies: Ref.ObjectRef<List<MediaEntry>?>,
        seriesFresh: Boolean,
        cachedSeries: Ref.ObjectRef<List<MediaEntry>?>
    ) = coroutineScope { loadMoviesAndSeries(this@DiscoveryActivity, moviesFresh, cachedMovies, seriesFresh, cachedSeries) }

    private fun headerButton(onClick: () -> Unit) = Button(this).apply {
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    /**
     * Converts dp to pixels and truncates: at density 2.0, dp(20) gives 40.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // ROW_LIMIT caps the titles per row, and GENRE_ROWS caps how many genre rows render adds.
        const val ROW_LIMIT = 40
        const val GENRE_ROWS = 4
    }
}

/**
 * A top-level forwarder that calls the activity's own showCurrent with the two texts.
 */
internal fun showCurrent(activity: DiscoveryActivity, germanMessage: String, englishMessage: String) =
    activity.showCurrent(germanMessage, englishMessage)
