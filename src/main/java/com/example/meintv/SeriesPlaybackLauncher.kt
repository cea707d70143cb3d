/*
 * Starts PlayerActivity for one series episode, passing episode, series and navigation state as
 * intent extras. A VPN check runs first, and the episode is recorded in SeriesProgressStore before
 * the player opens.
 */
package com.example.meintv

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

object SeriesPlaybackLauncher {
    fun start(
        activity: AppCompatActivity,
        source: SourceProfile,
        seriesId: String,
        seriesName: String,
        seriesLogo: String?,
        episode: Episode,
        hasPrevious: Boolean,
        hasNext: Boolean,
        autoplayCompletedCount: Int = 0
    ) {
        // When VpnSupport reports that it blocked playback, the method returns before saving
        // progress or starting the player.
        if (VpnSupport.blockPlaybackIfNeeded(activity)) return
        SeriesProgressStore(activity).remember(source.id, seriesId, seriesName, seriesLogo, episode)
        val intent = Intent(activity, PlayerActivity::class.java)
        // Display title joins series and episode title with a bullet, e.g. "Show • Pilot".
        intent.putExtra("name", "$seriesName \u2022 ${episode.title}")
        intent.putExtra("url", episode.streamUrl)
        intent.putExtra("kind", "VOD")
        intent.putExtra("is_episode", true)
        intent.putExtra("source_id", source.id)
        intent.putExtra("series_id", seriesId)
        intent.putExtra("series_name", seriesName)
        intent.putExtra("series_logo", seriesLogo)
        intent.putExtra("episode_id", episode.id)
        intent.putExtra("episode_title", episode.title)
        intent.putExtra("episode_season", episode.season)
        intent.putExtra("episode_number", episode.episodeNumber)
        intent.putExtra("episode_ext", episode.containerExtension)
        intent.putExtra("has_previous_episode", hasPrevious)
        intent.putExtra("has_next_episode", hasNext)
        // Negative counts are clamped to 0 before being passed on.
        intent.putExtra("series_autoplay_completed_count", autoplayCompletedCount.coerceAtLeast(0))
        intent.putExtra("description", episode.info)
        activity.startActivity(intent)
    }
}
