package com.example.meintv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One series of a source: hero, meta line, season chips and the episodes of the chosen season.
 * Started by MediaDetailsActivity with the extras source_id, series_id, name and series_logo.
 */
class SeriesActivity : AppCompatActivity() {
    private lateinit var profile: SourceProfile
    private lateinit var seriesId: String
    private lateinit var seriesName: String
    private var seriesLogo: String? = null
    private lateinit var adapter: EpisodeAdapter
    private lateinit var metaView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var statusView: TextView
    private lateinit var continueButton: Button
    private lateinit var seasonChips: LinearLayout
    private lateinit var episodeHeader: TextView
    /** All episodes in the order of the source; indexes for previous/next are taken here. */
    private var episodes: List<Episode> = emptyList()
    private var selectedSeason: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        profile = SourceStore(this).get(intent.getStringExtra("source_id")) ?: run {
            finish()
            return
        }
        seriesId = intent.getStringExtra("series_id") ?: run {
            finish()
            return
        }
        seriesName = intent.getStringExtra("name").orEmpty()
        seriesLogo = intent.getStringExtra("series_logo")
        setContentView(R.layout.activity_series)
        findViewById<TextView>(R.id.seriesTitle).text = seriesName
        findViewById<ImageView>(R.id.seriesHeroPoster).load(seriesLogo)
        metaView = findViewById(R.id.seriesMeta)
        descriptionView = findViewById(R.id.seriesDescription)
        statusView = findViewById(R.id.seriesStatus)
        continueButton = findViewById(R.id.seriesContinueButton)
        seasonChips = findViewById(R.id.seriesSeasonChips)
        episodeHeader = findViewById(R.id.seriesEpisodeHeader)
        adapter = EpisodeAdapter(profile.id, ::playEpisode, ::downloadEpisode)
        findViewById<RecyclerView>(R.id.episodeList).apply {
            layoutManager = LinearLayoutManager(this@SeriesActivity)
            adapter = this@SeriesActivity.adapter
        }
        continueButton.visibility = View.GONE
        descriptionView.visibility = View.GONE
        continueButton.setOnClickListener { continueSeries() }
        loadEpisodes()
        loadDescription()
    }

    override fun onResume() {
        super.onResume()
        // The player saves progress meanwhile, so rows and the continue button are read again.
        if (::adapter.isInitialized) {
            adapter.refreshProgress()
            updateContinueButton()
        }
    }

    private fun loadEpisodes() {
        statusView.text = UiText.detail(this, "Folgen werden geladen…", "Loading episodes…")
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { ContentRepository.loadSeriesEpisodes(profile, seriesId) }
            }
            val loaded = result.getOrElse {
                statusView.text = UiText.detail(this@SeriesActivity, "Folgen konnten nicht geladen werden.", "Episodes could not be loaded.")
                return@launch
            }
            episodes = loaded
            if (loaded.isEmpty()) {
                statusView.text = UiText.detail(this@SeriesActivity, "Für diese Serie sind keine Folgen vorhanden.", "This series has no episodes.")
                return@launch
            }
            statusView.visibility = View.GONE
            val seasons = loaded.map { it.season }.distinct().sorted()
            metaView.text = UiText.detail(
                this@SeriesActivity,
                "${seasons.size} Staffeln • ${loaded.size} Folgen",
                "${seasons.size} seasons • ${loaded.size} episodes"
            )
            // The season of the last watched episode is shown first, else the first season.
            val resumeSeason = SeriesProgressStore(this@SeriesActivity).forSeries(profile.id, seriesId)?.season
            showSeason(resumeSeason?.takeIf { it in seasons } ?: seasons.first())
            updateContinueButton()
        }
    }

    /** Only TMDB data can describe the series itself; without a token the text stays hidden. */
    private fun loadDescription() {
        val entry = MediaEntry(id = seriesId, sourceId = profile.id, name = seriesName, kind = ContentKind.SERIES, logo = seriesLogo, seriesId = seriesId)
        lifecycleScope.launch {
            val overview = TmdbMetadataService.metadata(this@SeriesActivity, entry)?.overview
            if (!overview.isNullOrBlank()) {
                descriptionView.text = overview
                descriptionView.visibility = View.VISIBLE
            }
        }
    }

    private fun showSeason(season: Int) {
        selectedSeason = season
        val seasons = episodes.map { it.season }.distinct().sorted()
        seasonChips.removeAllViews()
        seasons.forEach { value ->
            seasonChips.addView(Button(this).apply {
                text = UiText.detail(this@SeriesActivity, "Staffel $value", "Season $value")
                isAllCaps = false
                setBackgroundResource(R.drawable.series_season_button_bg)
                isSelected = value == season
                setOnClickListener { showSeason(value) }
            })
        }
        val list = episodes.filter { it.season == season }
        episodeHeader.text = UiText.detail(this, "Staffel $season • ${list.size} Folgen", "Season $season • ${list.size} episodes")
        adapter.submit(list)
    }

    private fun updateContinueButton() {
        val resume = SeriesProgressStore(this).forSeries(profile.id, seriesId)
        if (resume == null || episodes.none { it.id == resume.episodeId }) {
            continueButton.visibility = View.GONE
            return
        }
        continueButton.text = UiText.detail(this, "▶ Fortsetzen ${resume.episodeLabel}", "▶ Continue ${resume.episodeLabel}")
        continueButton.visibility = View.VISIBLE
    }

    private fun continueSeries() {
        val resume = SeriesProgressStore(this).forSeries(profile.id, seriesId) ?: return
        episodes.firstOrNull { it.id == resume.episodeId }?.let(::playEpisode)
    }

    private fun playEpisode(episode: Episode) {
        val index = episodes.indexOfFirst { it.id == episode.id }
        SeriesPlaybackLauncher.start(
            this, profile, seriesId, seriesName, seriesLogo, episode,
            hasPrevious = index > 0,
            hasNext = index < episodes.lastIndex
        )
    }

    /** Mirrors the movie download: play a finished file, open running ones, resume stopped ones. */
    private fun downloadEpisode(episode: Episode) {
        val existing = OfflineDownloadStore(this).findByMedia(profile.id, episode.id)
        when (existing?.state) {
            null -> {
                OfflineDownloadManager.requestNotificationPermissionIfNeeded(this)
                OfflineDownloadManager.enqueueEpisode(this, profile.id, seriesName, seriesLogo, episode)
                    .onSuccess { Toast.makeText(this, UiText.detail(this, "Download wurde gestartet.", "Download started."), Toast.LENGTH_SHORT).show() }
                    .onFailure { showDownloadError(it.message) }
            }
            OfflineDownloadState.COMPLETED -> startActivity(
                OfflineDownloadManager.playbackIntent(this, existing) ?: Intent(this, DownloadsActivity::class.java)
            )
            OfflineDownloadState.DOWNLOADING,
            OfflineDownloadState.QUEUED -> startActivity(Intent(this, DownloadsActivity::class.java))
            OfflineDownloadState.PAUSED,
            OfflineDownloadState.FAILED -> {
                OfflineDownloadManager.requestNotificationPermissionIfNeeded(this)
                OfflineDownloadManager.resume(this, existing.id).onFailure { showDownloadError(it.message) }
            }
        }
        adapter.refreshProgress()
    }

    private fun showDownloadError(message: String?) {
        Toast.makeText(
            this,
            message ?: UiText.detail(this, "Download konnte nicht gestartet werden.", "Download could not be started."),
            Toast.LENGTH_LONG
        ).show()
    }
}
