/*
 * Shows one media entry as a dimmed, centered popup with a poster, title, meta line and
 * description. For movies that have a stream URL, it also shows an inline preview player that uses
 * the app-wide PlaybackSession. onCreate reads the entry from the launching intent, builds the
 * whole view tree in code and binds the entry's own fields. When TMDB lookups are enabled, it then
 * replaces those fields with fetched metadata and adds a row of similar titles found in the same
 * source. Lifecycle callbacks and the full-screen action detach the preview from the shared player
 * before another screen or teardown takes over. In random mode the popup swaps its entry in place,
 * and every async callback checks the current stableKey before it touches the views.
 */
package com.example.meintv

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView

import coil.Coil
import coil.request.ImageRequest

import java.util.Locale

import kotlinx.coroutines.launch

class MediaDetailsActivity : AppCompatActivity() {

    /**
     * The entry on display. showRandomItem replaces it in place, so coroutines and delayed
     * callbacks compare its stableKey with the key they started with before they write to any
     * view.
     */
    private lateinit var item: MediaEntry
    private lateinit var libraryStore: LibraryStore
    private lateinit var titleView: TextView
    private lateinit var posterView: ImageView
    private lateinit var metaView: TextView
    private lateinit var overviewView: TextView
    private lateinit var castView: TextView
    private lateinit var similarHost: LinearLayout
    private lateinit var trailerButton: Button
    private lateinit var previewButton: Button
    /**
     * Stays null when the entry is not VOD or the device is a TV, because buildUi then never
     * creates the button.
     */
    private var pipButton: Button? = null
    private lateinit var favoriteButton: Button
    private lateinit var downloadButton: Button
    /**
     * Assigned once in buildUi. Every PlaybackSession attach and detach in this activity goes
     * through this view.
     */
    private var previewView: PlayerView? = null
    /**
     * Keyed by filter kind, with null meaning all kinds. linkedMapOf keeps insertion order, so
     * updateRandomFilterButtons visits the buttons in the All, Movies, Series order they were
     * added.
     */
    private val randomFilterButtons = linkedMapOf<ContentKind?, Button>()
    /**
     * Null means no kind filter. It is read from the random_kind extra and changed by the filter
     * buttons.
     */
    private var randomKindFilter: ContentKind? = null
    private var previewStarted = false
    /**
     * Holds the last TMDB result for the current entry. It is cleared on a random swap so that
     * openMedia and openTrailer never use the previous title's overview or trailer key.
     */
    private var tmdb: TmdbMetadataService.Metadata? = null
    /**
     * True when the activity is launched with the random_suggestion extra. buildUi uses it to
     * decide whether to add the filter row and the random button.
     */
    private var randomMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an entry in the intent there is nothing to show, so the activity finishes and
        // returns before any store or view exists.
        item = MediaEntryIntent.get(intent) ?: run {
            finish()
            return
        }
        libraryStore = LibraryStore(this)
        randomMode = intent.getBooleanExtra("random_suggestion", false)
        // Any other value maps to null, including the "ALL" written by the filter buttons and a
        // missing extra. For example, "SERIES" gives ContentKind.SERIES and "ALL" gives null.
        randomKindFilter = when (intent.getStringExtra("random_kind")) {
            "VOD" -> ContentKind.VOD
            "SERIES" -> ContentKind.SERIES
            else -> null
        }
        // Sends the filter to DiscoveryRandomSuggestions before the first next() call can run.
        if (randomMode) DiscoveryRandomSuggestions.setKindFilter(randomKindFilter)
        supportActionBar?.hide()
        configurePopupWindow()
        // Order matters. buildUi creates the lateinit views that bindBase fills. loadMetadata runs
        // last, so its async results replace the base texts and are not overwritten by them.
        buildUi()
        bindBase()
        loadMetadata()
        // Autoplay is posted 180 ms later on the decor view instead of running inline. The
        // callback re-checks isFinishing and isDestroyed because the popup may have closed in the
        // meantime.
        if (item.kind == ContentKind.VOD && !item.streamUrl.isNullOrBlank()) {
            window.decorView.postDelayed({
                if (!isFinishing && !isDestroyed) startPreview(autoplay = true)
            }, 180)
        }
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized checks cover an onCreate that finished early. Both labels are re-read
        // from their stores, because downloads and favorites can change while another screen is on
        // top.
        if (::downloadButton.isInitialized) updateDownloadButton()
        if (::favoriteButton.isInitialized) updateFavoriteButton()
        // Reattaches only when the view is present, the entry is playable and the view currently
        // holds no player, as after onStop detached it. Passing autoplay false brings the preview
        // back paused.
        if (previewView != null && item.kind == ContentKind.VOD && !item.streamUrl.isNullOrBlank() && previewView?.player == null) {
            startPreview(autoplay = false)
        }
    }

    override fun onStop() {
        // Saves progress, detaches the shared player from this view and pauses it. stopPlayback is
        // not called here, so the session's player is not stopped.
        previewView?.let { view ->
            PlaybackSession.saveCurrentProgress()
            PlaybackSession.detach(view)
            PlaybackSession.pause()
            previewStarted = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        previewView?.let { view ->
            PlaybackSession.saveCurrentProgress()
            PlaybackSession.detach(view)
            // Playback is stopped only on a real finish. When the activity is destroyed for a
            // configuration change, isFinishing is false, so the player is only detached.
            if (isFinishing) PlaybackSession.stopPlayback()
        }
        super.onDestroy()
    }

    /**
     * Turns the activity window into a floating card. The transparent background leaves only the
     * rounded root drawable visible, the content behind is dimmed, and a tap outside closes the
     * popup.
     */
    private fun configurePopupWindow() {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val params = window.attributes
        params.dimAmount = 0.76f
        params.gravity = Gravity.CENTER
        window.attributes = params
        setFinishOnTouchOutside(true)

        // Sizing is deferred with post and computed from displayMetrics when it runs. For example,
        // a 1080 x 2340 px compact-portrait screen gives a popup of 1036 x 2199 px (0.96 and 0.94
        // of each side).
        window.decorView.post {
            val metrics = resources.displayMetrics
            val widthRatio = when {
                compactPortrait -> 0.96f
                compactLandscape -> 0.96f
                else -> 0.92f
            }
            val heightRatio = if (compactPortrait) 0.94f else 0.90f
            val popupWidth = (metrics.widthPixels * widthRatio).toInt()
            val popupHeight = (metrics.heightPixels * heightRatio).toInt()
            window.setLayout(popupWidth, popupHeight)
        }
    }

    /**
     * Builds the whole layout in code. A rounded root column sits inside a ScrollView and holds a
     * header row, a body with the poster beside (or, in compact portrait, above) an info column, a
     * host for similar titles, and a TMDB notice. The three size modes, compact portrait, compact
     * landscape and everything else, set sizes, margins and orientation throughout.
     */
    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given as left, top, right, bottom in dp. Compact landscape uses 12, 8,
            // 12, 8, compact portrait uses 14, 14, 14, 20, and larger screens use 24, 20, 24, 28.
            setPadding(
                if (compactPortrait || compactLandscape) dp(if (compactLandscape) 12 else 14) else dp(24),
                if (compactPortrait || compactLandscape) dp(if (compactLandscape) 8 else 14) else dp(20),
                if (compactPortrait || compactLandscape) dp(if (compactLandscape) 12 else 14) else dp(24),
                if (compactPortrait || compactLandscape) dp(if (compactLandscape) 8 else 20) else dp(28)
            )
            background = GradientDrawable().apply {
                setColor(Color.rgb(10, 18, 27))
                cornerRadius = dp(24).toFloat()
                setStroke(dp(1), Color.rgb(44, 65, 83))
            }
        }

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    TextView(this@MediaDetailsActivity).apply {
                        text = UiText.detail(this@MediaDetailsActivity, "DETAILS", "DETAILS")
                        textSize = 11f
                        typeface = Typeface.DEFAULT_BOLD
                        letterSpacing = 0.08f
                        setTextColor(Color.rgb(75, 166, 242))
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(actionButton(UiText.detail(this@MediaDetailsActivity, "Schließen", "Close")) { finish() })
            }
        )

        val body = LinearLayout(this).apply {
            // Compact portrait stacks the poster above the info column and centers both. The other
            // modes put them side by side, top-aligned, and the info column's weight of 1 gives it
            // the remaining width.
            orientation = if (compactPortrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = if (compactPortrait) Gravity.CENTER_HORIZONTAL else Gravity.TOP
            setPadding(0, dp(if (compactLandscape) 5 else if (compactPortrait) 10 else 16), 0, 0)
        }
        posterView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.rgb(25, 39, 53))
        }
        // The poster box is 138x207 dp in compact portrait and 190x285 dp on large screens, both
        // in a 2:3 ratio. Compact landscape uses a smaller 88x124 dp box.
        body.addView(
            posterView,
            when {
                compactPortrait -> LinearLayout.LayoutParams(dp(138), dp(207)).apply {
                    bottomMargin = dp(14)
                }
                compactLandscape -> LinearLayout.LayoutParams(dp(88), dp(124)).apply {
                    marginEnd = dp(12)
                }
                else -> LinearLayout.LayoutParams(dp(190), dp(285)).apply { marginEnd = dp(22) }
            }
        )

        val info = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        titleView = TextView(this).apply {
            textSize = if (compactLandscape) 19f else if (compactPortrait) 22f else 27f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            maxLines = if (compactPortrait) 4 else 3
        }
        metaView = TextView(this).apply {
            textSize = if (compactPortrait) 12.5f else 13.5f
            setTextColor(Color.rgb(111, 185, 244))
            setPadding(0, dp(if (compactLandscape) 2 else 6), 0, dp(if (compactLandscape) 4 else 10))
            maxLines = if (compactPortrait) 5 else 3
        }
        info.addView(titleView)
        info.addView(metaView)
        // The PlayerView is created for every entry. updateMediaActionAvailability hides it when
        // the entry has no playable stream and shows it again after a random swap to a movie.
        val preview = PlayerView(this).apply {
            useController = true
            controllerAutoShow = true
            controllerShowTimeoutMs = 3000
            keepScreenOn = true
            setBackgroundColor(Color.BLACK)
            contentDescription = UiText.detail(this@MediaDetailsActivity, "Filmvorschau", "Movie preview")
        }
        previewView = preview
        info.addView(
            preview,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(if (compactLandscape) 100 else if (compactPortrait) 178 else 230)
            ).apply { bottomMargin = dp(if (compactLandscape) 5 else 12) }
        )

        // The Full screen button is always added. Preview and PiP depend on the entry, and the
        // trailer button starts hidden until loadMetadata finds a trailer key.
        val actions = LinearLayout(this).apply {
            orientation = if (compactPortrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                primaryButton("▶ ${UiText.detail(this@MediaDetailsActivity, "Vollbild", "Full screen")}") { openMedia() },
                actionParams()
            )
            // Starts or reuses the preview with autoplay and then reveals the player controls.
            previewButton = actionButton(UiText.detail(this@MediaDetailsActivity, "Vorschau", "Preview")) {
                startPreview(autoplay = true)
                previewView?.showController()
            }
            addView(previewButton, actionParams())
            // PiP is not offered on TV devices
            if (item.kind == ContentKind.VOD &&
                (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION
            ) {
                // Passes popupOnEntry true through to PlayerActivity as the popup_on_entry extra.
                pipButton = actionButton(UiText.detail(this@MediaDetailsActivity, "▣  PiP", "▣  PiP")) { openMedia(popupOnEntry = true) }
                addView(pipButton, actionParams())
            }
            // lastColumn drops the trailing gap, so the trailer button ends flush with the row.
            trailerButton = actionButton("Trailer") { openTrailer() }.apply { visibility = View.GONE }
            addView(trailerButton, actionParams(lastColumn = true))
        }

        // Starts with an empty label. updateFavoriteButton, called from bindBase, sets the star
        // text and description.
        favoriteButton = actionButton("") { toggleFavorite() }
        val favoriteParams = LinearLayout.LayoutParams(
            if (compactPortrait) ViewGroup.LayoutParams.MATCH_PARENT else dp(220),
            dp(46)
        ).apply { topMargin = dp(if (compactLandscape) 4 else 9) }

        // Random mode places the filter row and the random button between the favorite and
        // download buttons. Apart from that, both branches build the same download button with the
        // same parameters.
        if (randomMode) {
            info.addView(actions)
            info.addView(favoriteButton, favoriteParams)
            info.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addRandomFilter(this, null, UiText.detail(this@MediaDetailsActivity, "Alle", "All"))
                    addRandomFilter(this, ContentKind.VOD, UiText.detail(this@MediaDetailsActivity, "Filme", "Movies"))
                    addRandomFilter(this, ContentKind.SERIES, UiText.detail(this@MediaDetailsActivity, "Serien", "Series"))
                    addView(primaryButton(UiText.detail(this@MediaDetailsActivity, "🎲  Zufall", "🎲  Random")) { showNextRandomSuggestion() }, LinearLayout.LayoutParams(0, dp(if (compactLandscape) 40 else 46), 1f))
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(if (compactLandscape) 4 else 9) }
            )
            // Styles the three filter buttons just created, so the one matching randomKindFilter
            // from the intent starts out selected.
            updateRandomFilterButtons()
            // Starts with an empty label. updateDownloadButton, called at the end of buildUi, sets
            // it from the stored download state.
            downloadButton = actionButton("") {
                handleDownloadAction()
            }.apply {
                visibility = if (item.kind == ContentKind.VOD) View.VISIBLE else View.GONE
            }
            info.addView(
                downloadButton,
                LinearLayout.LayoutParams(
                    if (compactPortrait) ViewGroup.LayoutParams.MATCH_PARENT else dp(220),
                    dp(46)
                ).apply {
                    topMargin = dp(9)
                }
            )
        } else {
            info.addView(actions)
            info.addView(favoriteButton, favoriteParams)
            downloadButton = actionButton("") {
                handleDownloadAction()
            }.apply {
                visibility = if (item.kind == ContentKind.VOD) View.VISIBLE else View.GONE
            }
            info.addView(
                downloadButton,
                LinearLayout.LayoutParams(
                    if (compactPortrait) ViewGroup.LayoutParams.MATCH_PARENT else dp(220),
                    dp(46)
                ).apply {
                    topMargin = dp(9)
                }
            )
        }

        overviewView = TextView(this).apply {
            textSize = 14f
            setTextColor(Color.rgb(207, 219, 230))
            setLineSpacing(0f, 1.14f)
            setPadding(0, dp(15), 0, 0)
            // Compact portrait allows twice as many overview lines (14 against 7), since the text
            // gets the full popup width there.
            maxLines = if (compactPortrait) 14 else 7
        }
        castView = TextView(this).apply {
            textSize = 12f
            setTextColor(Color.rgb(156, 177, 196))
            setPadding(0, dp(13), 0, 0)
            maxLines = if (compactPortrait) 10 else 5
        }
        info.addView(overviewView)
        info.addView(castView)
        body.addView(
            info,
            if (compactPortrait) {
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            } else {
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
        )
        root.addView(body)

        similarHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(similarHost)

        // Visibility is decided once, from the TMDB setting at build time, and is not updated
        // later.
        root.addView(
            TextView(this).apply {
                text = "This product uses the TMDB API but is not endorsed or certified by TMDB."
                textSize = 9.5f
                setTextColor(Color.rgb(100, 118, 136))
                setPadding(0, dp(20), 0, 0)
                visibility = if (DiscoverySettings(this@MediaDetailsActivity).tmdbEnabled) View.VISIBLE else View.GONE
            }
        )

        // isFillViewport stretches the root to at least the popup height. The ScrollView lets a
        // long overview or the similar-titles row scroll inside the fixed-size window.
        setContentView(
            ScrollView(this).apply {
                isFillViewport = true
                overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                addView(root)
            }
        )

        TouchBackButton.install(this, false)
        // Both branches above have assigned downloadButton by now, so these calls can safely read
        // every lateinit button.
        updateDownloadButton()
        updateMediaActionAvailability()
    }

    /**
     * In compact portrait each button fills the width at 46 dp with a 7 dp gap below it. Elsewhere
     * the buttons share the row by weight at 42 or 50 dp height with an 8 dp gap after each.
     * lastColumn removes that gap.
     */
    private fun actionParams(lastColumn: Boolean = false): LinearLayout.LayoutParams {
        return if (compactPortrait) {
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(46)
            ).apply {
                if (!lastColumn) bottomMargin = dp(7)
            }
        } else {
            LinearLayout.LayoutParams(
                0,
                dp(if (compactLandscape) 42 else 50),
                1f
            ).apply {
                if (!lastColumn) marginEnd = dp(8)
            }
        }
    }

    /**
     * Fills the views from the entry alone, without any network call. loadMetadata may later
     * replace the title, meta line, overview and poster.
     */
    private fun bindBase() {
        titleView.text = item.name
        // For example, group "Action" with secondaryText "2019" gives "Action • 2019". Two equal
        // values collapse into one, and null or blank parts are dropped, so no stray separators
        // appear.
        metaView.text = listOfNotNull(item.group, item.secondaryText)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" • ")
        overviewView.text = item.description?.takeIf { it.isNotBlank() }
            ?: UiText.detail(
                this,
                "Keine Beschreibung aus der Quelle vorhanden.",
                "No description supplied by the source."
            )
        // A poster request is made only for a non-blank logo. Otherwise the current drawable
        // stays, which showRandomItem clears before rebinding.
        item.logo?.takeIf { it.isNotBlank() }?.let { poster ->
            Coil.imageLoader(posterView.context).enqueue(
                ImageRequest.Builder(posterView.context).data(poster).target(posterView).crossfade(true).build()
            )
        }
        updateFavoriteButton()
    }

    /**
     * Runs only for VOD with a stream URL, and VpnSupport.blockPlaybackIfNeeded may stop it. A new
     * play starts only when the session holds a different entry (by stableKey) or has no player,
     * so showing the same movie again reuses the running player.
     */
    private fun startPreview(autoplay: Boolean) {
        if (item.kind != ContentKind.VOD || item.streamUrl.isNullOrBlank()) return
        if (VpnSupport.blockPlaybackIfNeeded(this)) return
        if (PlaybackSession.currentItem?.stableKey() != item.stableKey() || PlaybackSession.currentPlayer() == null) {
            PlaybackSession.play(this, item)
        }
        PlaybackSession.attach(this, previewView ?: return)
        // autoplay false attaches the view but leaves the player paused.
        if (autoplay) PlaybackSession.resume() else PlaybackSession.pause()
        previewView?.showController()
        previewStarted = true
    }

    /**
     * Returns at once when TMDB is disabled. The entry and its key are captured before launch so
     * that a reply arriving after a random swap can be recognised and dropped.
     */
    private fun loadMetadata() {
        if (!DiscoverySettings(this).tmdbEnabled) return
        val baseItem = item
        val baseKey = item.stableKey()
        lifecycleScope.launch {
            // A null result leaves the base texts from bindBase in place.
            val metadata = TmdbMetadataService.metadata(this@MediaDetailsActivity, baseItem) ?: return@launch
            if (item.stableKey() != baseKey) return@launch
            tmdb = metadata
            titleView.text = metadata.title.ifBlank { baseItem.name }
            metadata.posterUrl?.let {
                Coil.imageLoader(posterView.context).enqueue(
                    ImageRequest.Builder(posterView.context).data(it).target(posterView).crossfade(true).build()
                )
            }
            // Zero ratings and empty lists are skipped, and Locale.US keeps a decimal point. For
            // example, year 2019, rating 7.46, runtime 132, genres Drama, Crime, Thriller, Mystery
            // and countries US, GB, FR give "2019 • ★ 7.5 • 132 min • Drama / Crime / Thriller •
            // US, GB".
            metaView.text = buildList {
                metadata.year?.let { add(it.toString()) }
                if (metadata.rating > 0.0) add("★ %.1f".format(Locale.US, metadata.rating))
                metadata.runtimeMinutes?.let { add("$it min") }
                if (metadata.genres.isNotEmpty()) add(metadata.genres.take(3).joinToString(" / "))
                if (metadata.countries.isNotEmpty()) add(metadata.countries.take(2).joinToString(", "))
            }.joinToString(" • ")
            // A blank TMDB overview keeps the source description or the fallback text already
            // shown.
            overviewView.text = metadata.overview?.takeIf { it.isNotBlank() } ?: overviewView.text
            castView.text = buildString {
                // The label depends on the entry kind. If both a director or creator and a cast
                // are present, a blank line separates them, and the cast lists at most eight
                // names.
                metadata.directorOrCreator?.let { append(if (baseItem.kind == ContentKind.SERIES) "Creator: " else "Regie: ").append(it) }
                if (metadata.cast.isNotEmpty()) {
                    if (isNotEmpty()) append("\n\n")
                    append("Cast: ").append(metadata.cast.take(8).joinToString(" • ") { it.name })
                }
            }
            trailerButton.visibility = if (metadata.trailerYoutubeKey.isNullOrBlank()) View.GONE else View.VISIBLE
            // Uses the same captured entry, so the similar-titles lookup is tied to the title the
            // metadata belongs to.
            loadSimilar(metadata, baseItem)
        }
    }

    /**
     * Maps TMDB recommendations onto entries of the same kind in the entry's own source by
     * normalized title. Nothing is loaded when there are no recommendations.
     */
    private fun loadSimilar(metadata: TmdbMetadataService.Metadata, baseItem: MediaEntry) {
        if (metadata.recommendations.isEmpty()) return
        val baseKey = baseItem.stableKey()
        lifecycleScope.launch {
            // If no stored source profile matches the entry's sourceId, the lookup ends silently.
            val profile = SourceStore(this@MediaDetailsActivity).get(baseItem.sourceId) ?: return@launch
            val local = GlobalSearchCatalog.loadKind(this@MediaDetailsActivity, profile, baseItem.kind)
            // The catalog load suspends, so the key is checked again before any view changes.
            if (item.stableKey() != baseKey) return@launch
            // Local entries are grouped by normalized title, excluding the current entry. Each
            // recommendation takes the first local entry with the same normalized title,
            // duplicates are removed by stableKey, and at most 12 matches remain.
            val localIndex = local
                .filterNot { it.stableKey() == baseKey }
                .groupBy { TmdbMetadataService.normalizeTitle(it.name) }
            val matches = metadata.recommendations.mapNotNull { localIndex[TmdbMetadataService.normalizeTitle(it.title)]?.firstOrNull() }
                .distinctBy { it.stableKey() }
                .take(12)
            // With no matches the host keeps whatever it holds, which showRandomItem has already
            // cleared on a swap.
            if (matches.isEmpty()) return@launch
            similarHost.removeAllViews()
            similarHost.addView(
                TextView(this@MediaDetailsActivity).apply {
                    text = UiText.detail(this@MediaDetailsActivity, "Ähnliche Titel in deiner Quelle", "Similar titles in your source")
                    textSize = 18f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(Color.WHITE)
                    setPadding(0, dp(22), 0, dp(8))
                }
            )
            val row = LinearLayout(this@MediaDetailsActivity).apply { orientation = LinearLayout.HORIZONTAL }
            matches.forEach { entry ->
                row.addView(
                    actionButton(entry.name) {
                        // Each match opens a new MediaDetailsActivity on top instead of swapping
                        // in place. Its intent has no random_suggestion extra, so that instance is
                        // not in random mode.
                        startActivity(MediaEntryIntent.put(Intent(this@MediaDetailsActivity, MediaDetailsActivity::class.java), entry))
                    },
                    LinearLayout.LayoutParams(dp(170), dp(76)).apply { marginEnd = dp(9) }
                )
            }
            similarHost.addView(HorizontalScrollView(this@MediaDetailsActivity).apply {
                isHorizontalScrollBarEnabled = false
                addView(row)
            })
        }
    }

    /**
     * Recomputes visibility whenever the entry changes. The preview view, Preview button and PiP
     * button need VOD with a stream URL, while the download button needs only VOD.
     */
    private fun updateMediaActionAvailability() {
        val hasPlayback = item.kind == ContentKind.VOD && !item.streamUrl.isNullOrBlank()
        previewView?.visibility = if (hasPlayback) View.VISIBLE else View.GONE
        previewButton.visibility = if (hasPlayback) View.VISIBLE else View.GONE
        pipButton?.visibility = if (hasPlayback) View.VISIBLE else View.GONE
        downloadButton.visibility = if (item.kind == ContentKind.VOD) View.VISIBLE else View.GONE
    }

    private fun updateFavoriteButton() {
        // Favorite state is read from libraryStore on every call, so onResume and toggleFavorite
        // always show the stored state.
        val isFavorite = libraryStore.isFavorite(item)
        favoriteButton.apply {
            text = if (isFavorite) {
                UiText.detail(this@MediaDetailsActivity, "★  Favorit", "★  Favorite")
            } else {
                UiText.detail(this@MediaDetailsActivity, "☆  Favorit", "☆  Favorite")
            }
            contentDescription = if (isFavorite) {
                UiText.detail(this@MediaDetailsActivity, "Aus Favoriten entfernen", "Remove from favorites")
            } else {
                UiText.detail(this@MediaDetailsActivity, "Zu Favoriten hinzufügen", "Add to favorites")
            }
        }
    }

    /**
     * A click updates the filter in three places: the field, DiscoveryRandomSuggestions and the
     * intent's random_kind extra. The focus listener here replaces the one set by actionButton, so
     * a filter button keeps its selected border when focus moves on or off it.
     */
    private fun addRandomFilter(row: LinearLayout, kind: ContentKind?, label: String) {
        val button = actionButton(label) {
            randomKindFilter = kind
            DiscoveryRandomSuggestions.setKindFilter(kind)
            // Writes "ALL" for null, which onCreate maps back to null because only VOD and SERIES
            // are recognised.
            intent.putExtra("random_kind", kind?.name ?: "ALL")
            updateRandomFilterButtons()
        }
        button.setOnFocusChangeListener { view, focused ->
            view.background = buttonBackground(randomKindFilter == kind, focused)
            view.scaleX = if (focused) 1.025f else 1f
            view.scaleY = if (focused) 1.025f else 1f
        }
        randomFilterButtons[kind] = button
        row.addView(
            button,
            LinearLayout.LayoutParams(0, dp(if (compactLandscape) 40 else 46), 1f).apply {
                marginEnd = dp(6)
            }
        )
    }

    /**
     * Redraws every filter button in its unfocused style, giving the selected one the primary
     * border, and sets isSelected and a per-kind description. The null key falls to the else
     * branch.
     */
    private fun updateRandomFilterButtons() {
        randomFilterButtons.forEach { (kind, button) ->
            val selected = randomKindFilter == kind
            button.background = buttonBackground(selected, false)
            button.contentDescription = when (kind) {
                ContentKind.VOD -> UiText.detail(this, "Zufall nur Filme", "Random movies only")
                ContentKind.SERIES -> UiText.detail(this, "Zufall nur Serien", "Random series only")
                else -> UiText.detail(this, "Zufall Filme und Serien", "Random movies and series")
            }
            button.isSelected = selected
        }
    }

    /**
     * The filter is sent again before each next() call. A null result means no further title for
     * this filter and leaves the current entry on screen.
     */
    private fun showNextRandomSuggestion() {
        DiscoveryRandomSuggestions.setKindFilter(randomKindFilter)
        val next = DiscoveryRandomSuggestions.next()
        if (next == null) {
            Toast.makeText(
                this,
                UiText.detail(this, "Für diese Auswahl wurde kein weiterer Titel gefunden.", "No further title was found for this selection."),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        showRandomItem(next)
    }

    /**
     * Swaps the shown entry in place, and returns at once if the next entry has the same key. The
     * old playback is saved, detached and stopped, and the view's player is cleared, so the later
     * startPreview finds no matching session item and plays the new stream.
     */
    private fun showRandomItem(next: MediaEntry) {
        if (next.stableKey() == item.stableKey()) return
        previewView?.let { view ->
            PlaybackSession.saveCurrentProgress()
            PlaybackSession.detach(view)
            PlaybackSession.stopPlayback()
            view.player = null
        }
        item = next
        tmdb = null
        previewStarted = false
        // A fresh intent carries the new entry, the random flag and the current filter, so later
        // reads of intent match what is on screen.
        intent = MediaEntryIntent.put(Intent(intent), next)
            .putExtra("random_suggestion", true)
            .putExtra("random_kind", randomKindFilter?.name ?: "ALL")
        // Clears the views that bindBase does not always overwrite: the similar titles, the poster
        // (only reloaded for a non-blank logo) and the trailer button.
        similarHost.removeAllViews()
        posterView.setImageDrawable(null)
        trailerButton.visibility = View.GONE
        bindBase()
        updateFavoriteButton()
        updateDownloadButton()
        updateMediaActionAvailability()
        loadMetadata()
        // The delayed preview captures the expected key. If another random pick happens within 120
        // ms, the stale callback sees a different item and does nothing.
        if (item.kind == ContentKind.VOD && !item.streamUrl.isNullOrBlank()) {
            val expectedKey = next.stableKey()
            previewView?.postDelayed({
                if (!isFinishing && !isDestroyed && item.stableKey() == expectedKey) {
                    startPreview(autoplay = true)
                }
            }, 120)
        }
    }

    private fun toggleFavorite() {
        libraryStore.toggleFavorite(item)
        updateFavoriteButton()
    }

    /**
     * The entry is recorded as recent first, for both kinds. Series open SeriesActivity, with
     * seriesId falling back to id. Movies need a non-blank stream URL, and the preview saves
     * progress, detaches and pauses before PlayerActivity starts.
     */
    private fun openMedia(popupOnEntry: Boolean = false) {
        libraryStore.addRecent(item)
        if (item.kind == ContentKind.SERIES) {
            startActivity(
                Intent(this, SeriesActivity::class.java).apply {
                    putExtra("source_id", item.sourceId)
                    putExtra("series_id", item.seriesId ?: item.id)
                    putExtra("name", item.name)
                    putExtra("series_logo", item.logo)
                }
            )
        } else {
            val url = item.streamUrl?.takeIf { it.isNotBlank() } ?: return
            PlaybackSession.saveCurrentProgress()
            PlaybackSession.detach(previewView ?: return)
            PlaybackSession.pause()
            previewStarted = false
            startActivity(
                Intent(this, PlayerActivity::class.java).apply {
                    putExtra("name", item.name)
                    putExtra("url", url)
                    putExtra("kind", item.kind.name)
                    putExtra("popup_on_entry", popupOnEntry)
                    putExtra("tvg_id", item.tvgId)
                    // Prefers the TMDB overview when metadata has loaded, otherwise uses the
                    // source description.
                    putExtra("description", tmdb?.overview ?: item.description)
                }
            )
        }
    }

    /**
     * Chooses the action from the stored download for this source and id. A completed download
     * plays offline, falling back to DownloadsActivity when playbackIntent returns null.
     * Downloading or queued opens DownloadsActivity, paused or failed resumes, and no record
     * enqueues a new movie download. Notification permission is requested before a resume or
     * enqueue.
     */
    private fun handleDownloadAction() {
        if (item.kind != ContentKind.VOD) return
        val existing = OfflineDownloadStore(this).findByMedia(item.sourceId, item.id)
        when (existing?.state) {
            OfflineDownloadState.COMPLETED -> {
                val intent = OfflineDownloadManager.playbackIntent(this, existing)
                if (intent != null) startActivity(intent) else {
                    openDownloads()
                }
            }
            OfflineDownloadState.DOWNLOADING,
            OfflineDownloadState.QUEUED -> openDownloads()
            OfflineDownloadState.PAUSED,
            OfflineDownloadState.FAILED -> {
                OfflineDownloadManager.requestNotificationPermissionIfNeeded(this)
                OfflineDownloadManager
                    .resume(this, existing.id)
                    .onFailure { showDownloadError(it.message) }
                // Refreshes the label right after the call, so it reflects the store at that
                // moment.
                updateDownloadButton()
            }
            null -> {
                OfflineDownloadManager.requestNotificationPermissionIfNeeded(this)
                OfflineDownloadManager
                    .enqueueMovie(this, item)
                    .onSuccess {
                        Toast.makeText(
                            this,
                            UiText.detail(
                                this,
                                "Download wurde gestartet.",
                                "Download started."
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .onFailure { showDownloadError(it.message) }
                updateDownloadButton()
            }
        }
    }

    /**
     * The label mirrors the stored download state. For example, DOWNLOADING at 42 percent shows "⬇
     * 42%". For entries that are not VOD, the button is hidden and the label is left unchanged.
     */
    private fun updateDownloadButton() {
        val button = downloadButton
        if (item.kind != ContentKind.VOD) {
            button.visibility = View.GONE
            return
        }
        val entry = OfflineDownloadStore(this).findByMedia(item.sourceId, item.id)
        button.text = when (entry?.state) {
            OfflineDownloadState.DOWNLOADING -> "⬇ ${entry.percent}%"
            OfflineDownloadState.QUEUED ->
                UiText.detail(this, "⬇ Wartet auf Download", "⬇ Queued")
            OfflineDownloadState.COMPLETED ->
                UiText.detail(this, "✓ Offline abspielen", "✓ Play offline")
            OfflineDownloadState.PAUSED ->
                UiText.detail(this, "▶ Download fortsetzen", "▶ Resume download")
            OfflineDownloadState.FAILED ->
                UiText.detail(this, "↻ Download erneut", "↻ Retry download")
            null -> UiText.detail(this, "⬇ Herunterladen", "⬇ Download")
        }
    }

    private fun openDownloads() {
        startActivity(Intent(this, DownloadsActivity::class.java))
    }

    /**
     * Uses the failure's own message when there is one, otherwise a generic text, and shows it for
     * the long toast duration.
     */
    private fun showDownloadError(message: String?) {
        Toast.makeText(
            this,
            message
                ?: UiText.detail(
                    this,
                    "Download konnte nicht gestartet werden.",
                    "Download could not be started."
                ),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Needs a trailer key from the current TMDB result and does nothing without one. runCatching
     * absorbs the exception thrown when no installed app can handle the YouTube link.
     */
    private fun openTrailer() {
        val key = tmdb?.trailerYoutubeKey ?: return
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$key")))
        }
    }

    /**
     * Factory for secondary buttons. Zeroed minimum widths let layout weights decide the width. On
     * focus the button switches to the focused background and scales up by 2.5 percent.
     */
    private fun actionButton(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        textSize = 12.5f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Color.rgb(232, 241, 248))
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(12), 0, dp(12), 0)
        background = buttonBackground(false, false)
        setOnClickListener { onClick() }
        setOnFocusChangeListener { _, focused ->
            background = buttonBackground(false, focused)
            scaleX = if (focused) 1.025f else 1f
            scaleY = if (focused) 1.025f else 1f
        }
    }

    /**
     * Like actionButton, but with the primary border, no custom horizontal padding and slightly
     * larger white text.
     */
    private fun primaryButton(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        textSize = 13f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Color.WHITE)
        minWidth = 0
        minimumWidth = 0
        background = buttonBackground(true, false)
        setOnClickListener { onClick() }
        setOnFocusChangeListener { _, focused ->
            background = buttonBackground(true, focused)
            scaleX = if (focused) 1.025f else 1f
            scaleY = if (focused) 1.025f else 1f
        }
    }

    /**
     * Focus takes priority over primary. A focused button gets a lighter fill and a 3 dp bright
     * border. Otherwise primary buttons get a 2 dp border and all others 1 dp.
     */
    private fun buttonBackground(primary: Boolean, focused: Boolean) = GradientDrawable().apply {
        setColor(if (focused) Color.rgb(37, 103, 151) else Color.rgb(21, 35, 48))
        cornerRadius = dp(13).toFloat()
        val border = when {
            focused -> Color.rgb(116, 211, 255)
            primary -> Color.rgb(58, 125, 176)
            else -> Color.rgb(47, 68, 86)
        }
        setStroke(dp(if (focused) 3 else if (primary) 2 else 1), border)
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, 46 dp at density 2.75 becomes
     * 126 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Both getters are recomputed from the current configuration on every read. Compact portrait
     * means a portrait screen narrower than 600 dp. Compact landscape means a landscape screen
     * whose smallest width is under 600 dp, on a device that is not a TV. A large tablet in
     * landscape or any TV matches neither.
     */
    private val compactPortrait: Boolean get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && resources.configuration.screenWidthDp < 600
    private val compactLandscape: Boolean get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && resources.configuration.smallestScreenWidthDp < 600 && (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION

}
