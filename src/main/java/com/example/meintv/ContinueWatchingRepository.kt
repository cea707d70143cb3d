/*
 * Builds the continue-watching list from two sources: recent VOD entries that have resumable
 * stored progress, and saved series resumes whose episode lists are fetched in parallel on the IO
 * dispatcher. A series resume becomes its stored episode if that is resumable, or the following
 * episode if the stored one is completed; otherwise it is left out. Both lists are merged, newest
 * update first, and cut to twelve items.
 */
package com.example.meintv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object ContinueWatchingRepository {
    private const val MAX_HOME_ITEMS = 12
    private const val MAX_SERIES_RESUMES = 6

    suspend fun load(
        context: Context,
        source: SourceProfile,
        recent: List<MediaEntry>
    ): List<ContinueWatchingItem> = withContext(Dispatchers.Default) {
        // One store instance is shared by the movie pass and by every parallel series job.
        val progressStore = PlaybackProgressStore(context)
        val movieItems = recent
            .asSequence()
            .filter { it.kind == ContentKind.VOD }
            .mapNotNull { movie ->
                val progress = progressStore.get(movie) ?: return@mapNotNull null
                if (!progress.canResume) return@mapNotNull null
                ContinueWatchingItem(
                    title = movie.name,
                    subtitle = "Film • Fortsetzen bei ${PlaybackProgressStore.formatPosition(progress.positionMs)}",
                    logo = movie.logo,
                    progressPercent = progress.percent,
                    updatedAtMs = progress.updatedAtMs,
                    movie = movie
                )
            }
            .distinctBy { it.movie?.stableKey() }
            .toList()

        // Only the first six resumes of this source are considered, so at most six episode lists
        // are loaded.
        val seriesResumes = SeriesProgressStore(context).all(source.id).take(MAX_SERIES_RESUMES)
        val seriesItems = coroutineScope {
            seriesResumes.map { resume ->
                async(Dispatchers.IO) {
                    // A thrown error in a job becomes null through getOrNull, so a failing series
                    // is skipped instead of failing the whole load.
                    runCatching {
                        val episodes = ContentRepository.loadSeriesEpisodes(source, resume.seriesId)
                        // If the saved episode id is no longer in the list, indexOfFirst returns
                        // -1 and the resume is skipped.
                        val episodeIndex = episodes.indexOfFirst { it.id == resume.episodeId }
                        when {
                            episodeIndex < 0 -> null
                            else -> {
                                val episode = episodes[episodeIndex]
                                // The episode's own progress is looked up by its stream URL, so
                                // that playback state decides which case applies.
                                val episodeProgress = progressStore.getByUrl(episode.streamUrl)
                                when {
                                    // updatedAtMs takes the later of the resume and episode
                                    // timestamps, so whichever changed last decides the sort
                                    // position.
                                    episodeProgress?.canResume == true -> ContinueWatchingItem(
                                        title = resume.seriesName,
                                        subtitle = "${resume.episodeLabel} • ${episode.title} • ${PlaybackProgressStore.formatPosition(episodeProgress.positionMs)}",
                                        logo = resume.seriesLogo,
                                        progressPercent = episodeProgress.percent,
                                        updatedAtMs = maxOf(resume.updatedAtMs, episodeProgress.updatedAtMs),
                                        seriesResume = resume,
                                        episode = episode,
                                        hasPreviousEpisode = episodeIndex > 0,
                                        hasNextEpisode = episodeIndex < episodes.lastIndex
                                    )
                                    // Finished episode: offer the following one instead
                                    episodeProgress?.completed == true && episodeIndex < episodes.lastIndex -> {
                                        // Example: with 10 episodes and index 3 completed, the
                                        // episode at index 4 is offered with progress 0; a
                                        // completed index 9 fails the condition, so index + 1
                                        // stays in range.
                                        val nextEpisode = episodes[episodeIndex + 1]
                                        // hasPreviousEpisode is always true here because index + 1
                                        // is at least 1; hasNextEpisode is true only while the
                                        // offered episode is not the last.
                                        ContinueWatchingItem(
                                            title = resume.seriesName,
                                            subtitle = "Nächste Folge • S${nextEpisode.season.toString().padStart(2, '0')}E${nextEpisode.episodeNumber.toString().padStart(2, '0')} • ${nextEpisode.title}",
                                            logo = resume.seriesLogo,
                                            progressPercent = 0,
                                            updatedAtMs = maxOf(resume.updatedAtMs, episodeProgress.updatedAtMs),
                                            seriesResume = resume,
                                            episode = nextEpisode,
                                            hasPreviousEpisode = episodeIndex + 1 > 0,
                                            hasNextEpisode = episodeIndex + 1 < episodes.lastIndex
                                        )
                                    }
                                    else -> null
                                }
                            }
                        }
                    }.getOrNull()
                }
            }.awaitAll().filterNotNull()
        }

        (movieItems + seriesItems)
            .sortedByDescending { it.updatedAtMs }
            .take(MAX_HOME_ITEMS)
    }
}
