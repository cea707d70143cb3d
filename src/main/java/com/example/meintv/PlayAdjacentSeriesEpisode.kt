/*
 * Switches the series player to the episode before or after the current one, with direction as the
 * index offset into the series' episode list. The list is loaded on the IO dispatcher, and the
 * activity's state is checked again afterwards before anything changes. If there is no neighbour,
 * or VPN support blocks playback, the transition flags are reset and the navigation buttons are
 * re-enabled. Otherwise the outgoing episode's progress is saved and its player released, the
 * activity intent is rewritten for the new episode, restart state is reset, and the player and VOD
 * controls are rebuilt.
 */
package com.example.meintv

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.playAdjacentSeriesEpisode(
    direction: Int,
    trigger: Button?,
    profile: SourceProfile,
    seriesId: String,
    seriesName: String,
    seriesImage: String,
    currentEpisodeId: String,
    previousCompletedAutoplays: Int
) {
    // A failed load becomes an empty list, so it ends in the no-episode branch below instead of
    // throwing.
    val episodes = withContext(Dispatchers.IO) {
        runCatching {
            ContentRepository.loadSeriesEpisodes(profile, seriesId)
        }.getOrElse { emptyList() }
    }

    val currentIndex = episodes.indexOfFirst { it.id == currentEpisodeId }
    // For example, current index 3 with direction -1 gives 2; an unknown current id gives -1, and
    // getOrNull then yields null.
    val nextIndex = if (currentIndex >= 0) currentIndex + direction else -1
    val nextEpisode = episodes.getOrNull(nextIndex)

    // The IO load suspends, so the activity may have finished or stopped in the meantime.
    if (isFinishing || isDestroyed) return
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isInPipMode) {
        episodeTransitionPending = false
        seriesEndHandled = false
        return
    }

    // A default of 0 means no stored end time, and the check is skipped.
    val sleepEndAt = sleepTimerPrefs.getLong("end_at_ms", 0L)
    if (sleepEndAt > 0L && sleepEndAt <= System.currentTimeMillis()) {
        finishForSleepTimer()
        return
    }

    // Both buttons are re-enabled and the trigger's label reports that there is no episode in that
    // direction.
    if (nextEpisode == null) {
        episodeTransitionPending = false
        seriesEndHandled = false
        vodPreviousButton?.isEnabled = true
        vodNextButton?.isEnabled = true
        trigger?.text = if (direction < 0) tr("Keine vorherige", "No previous episode") else tr("Keine nächste", "No next episode")
        return
    }

    if (VpnSupport.blockPlaybackIfNeeded(this)) {
        episodeTransitionPending = false
        vodPreviousButton?.isEnabled = true
        vodNextButton?.isEnabled = true
        return
    }

    // Progress is saved while the outgoing player still exists.
    saveVodProgress()
    releaseVodPlayer()

    SeriesProgressStore(this).remember(
        profile.id,
        seriesId,
        seriesName,
        seriesImage,
        nextEpisode
    )

    // The flags come from the new index; for example, index 0 in a 5-episode list gives
    // has_previous false and has_next true.
    intent = Intent(intent).apply {
        putExtra("name", "$seriesName • ${nextEpisode.title}")
        putExtra("url", nextEpisode.streamUrl)
        putExtra("episode_id", nextEpisode.id)
        putExtra("episode_title", nextEpisode.title)
        putExtra("episode_season", nextEpisode.season)
        putExtra("episode_number", nextEpisode.episodeNumber)
        putExtra("episode_ext", nextEpisode.containerExtension)
        putExtra("has_previous_episode", nextIndex > 0)
        putExtra("has_next_episode", nextIndex < episodes.lastIndex)
        putExtra("series_autoplay_completed_count", previousCompletedAutoplays)
        putExtra("description", nextEpisode.info)
    }

    // The resume key follows the new stream URL, so progress is stored per episode.
    vodProgressKey = PlaybackProgressStore.keyForUrl(nextEpisode.streamUrl)
    seriesEndHandled = false
    episodeTransitionPending = false
    restartPositionMs = null
    restartShouldPlay = true
    // The old controls are detached from their parent before setupVodControls builds new ones.
    vodControls?.let {
        (it.parent as? ViewGroup)?.removeView(it)
    }
    vodControls = null

    startLocalPlayer()
    setupVodControls()
    if (isInPipMode) {
        applyPictureInPictureLayout()
    }
    updatePictureInPictureParams()
}
