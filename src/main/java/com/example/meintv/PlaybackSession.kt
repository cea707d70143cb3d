/*
 * Keeps one shared ExoPlayer for the app and routes every play, pause, resume, stop and view
 * attach through it, tracking which item and URL are loaded. For on-demand items a main-looper
 * handler saves the position every five seconds. For live items the same handler runs a one-second
 * watchdog that schedules a reload after 8 s of buffering, 5 s without position movement, or an
 * unexpected idle state. Certain player errors take the same reload path, which is capped at three
 * attempts per 30-second window. stopAndRelease clears all of this state, and restartForSettings
 * rebuilds the player and replays the current item.
 */
package com.example.meintv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlin.math.abs

@OptIn(UnstableApi::class)
object PlaybackSession {
    /**
     * The item last accepted by play. It becomes null when VpnSupport blocks playback or after
     * stopAndRelease.
     */
    var currentItem: MediaEntry? = null
        private set
    /**
     * Kept while an on-demand item is current, so attach with preferLastLive can return to the
     * last channel.
     */
    var lastLiveItem: MediaEntry? = null
        private set

    private var player: ExoPlayer? = null
    /**
     * The URL actually loaded into the player. play compares it to decide between reloading and
     * resuming, and recovery compares it to confirm the channel has not changed.
     */
    private var currentUrl: String? = null
    /**
     * The metric name begun in play and ended by onRenderedFirstFrame. It is cleared so a later
     * frame does not end it twice.
     */
    private var pendingFirstFrameMetric: String? = null
    /**
     * The application context captured in play. While it is null, saveCurrentProgress does nothing
     * and a scheduled recovery skips the reload.
     */
    private var progressContext: Context? = null
    private val progressHandler = Handler(Looper.getMainLooper())
    private var liveRecoveryAttempts = 0
    /**
     * Start of the 30-second window in which recovery attempts are counted. Zero means no window
     * has been opened yet.
     */
    private var liveRecoveryWindowStartedMs = 0L
    /**
     * True while a recovery post is pending. It prevents the watchdog and error listener from
     * stacking reloads.
     */
    private var liveRecoveryScheduled = false
    /**
     * C.TIME_UNSET makes the next READY reading count as progress rather than as a freeze.
     */
    private var liveWatchdogLastPositionMs = C.TIME_UNSET
    private var liveWatchdogLastProgressAtMs = 0L
    private var liveBufferingStartedAtMs = 0L
    private const val maxLiveRecoveryAttempts = 3
    private const val liveRecoveryWindowMs = 30_000L
    private const val liveWatchdogIntervalMs = 1_000L
    private const val liveFreezeThresholdMs = 5_000L
    private const val liveBufferingThresholdMs = 8_000L
    /**
     * Between one-second ticks, normal playback advances about 1000 ms, well above this 500 ms
     * tolerance.
     */
    private const val liveProgressToleranceMs = 500L

    /**
     * Reschedules itself only while an on-demand item is current and a player exists, so switching
     * to live or releasing ends the loop after one final save.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            saveCurrentProgress()
            if (currentItem?.kind == ContentKind.VOD && player != null) {
                progressHandler.postDelayed(this, 5_000)
            }
        }
    }

    /**
     * Restarts the freeze and buffering timers from now, so time spent paused or reloading never
     * counts toward a recovery threshold.
     */
    private fun resetLiveWatchdog(now: Long = SystemClock.elapsedRealtime()) {
        liveWatchdogLastPositionMs = C.TIME_UNSET
        liveWatchdogLastProgressAtMs = now
        liveBufferingStartedAtMs = 0L
    }

    /**
     * Returns true only when a reload was actually posted. It returns false for non-live items,
     * blank URLs, an already pending recovery, or an exhausted attempt budget.
     */
    private fun scheduleLiveRecovery(
        exo: ExoPlayer,
        reason: String,
        baseDelayMs: Long = 500L
    ): Boolean {
        val item = currentItem.takeIf { it?.kind == ContentKind.LIVE } ?: return false
        val urlToRecover = item.streamUrl.orEmpty()
        if (urlToRecover.isBlank() || liveRecoveryScheduled) return false

        val now = SystemClock.elapsedRealtime()
        // Attempts at 0 s, 1 s and 2 s use all three slots, so a fourth at 10 s is refused. The
        // first attempt more than 30 s after the window opened starts a new window and resets the
        // count.
        if (liveRecoveryWindowStartedMs == 0L || now - liveRecoveryWindowStartedMs > liveRecoveryWindowMs) {
            liveRecoveryWindowStartedMs = now
            liveRecoveryAttempts = 0
        }
        if (liveRecoveryAttempts >= maxLiveRecoveryAttempts) return false
        liveRecoveryAttempts += 1
        liveRecoveryScheduled = true
        resetLiveWatchdog(now)

        // With the default 500 ms base, attempts wait 500, 1000 and 1500 ms; with the watchdog's
        // 250 ms base they wait 250, 750 and 1250 ms.
        val delay = baseDelayMs + (liveRecoveryAttempts - 1) * 500L
        Log.w(
            "TivexaPlayback",
            "Recovering live stream after $reason; attempt $liveRecoveryAttempts/$maxLiveRecoveryAttempts in ${delay}ms"
        )
        progressHandler.postDelayed(
            {
                // The flag is cleared before the checks, so a recovery that is skipped does not
                // block later ones.
                liveRecoveryScheduled = false
                // Does nothing if the player was released or replaced, if a non-live item or
                // another channel became current, or if playback was paused or stopped, during
                // the delay.
                if (player == exo && currentItem?.kind == ContentKind.LIVE && currentUrl == urlToRecover && exo.playWhenReady) {
                    runCatching {
                        // A null progressContext returns from runCatching, which skips the whole
                        // reload.
                        PlayerConfigurator.applyPlayerPreferences(exo, progressContext ?: return@runCatching, true)
                        exo.stop()
                        // resetPosition true reloads from the stream's default position instead of
                        // the stalled one.
                        exo.setMediaItem(mediaItemFor(urlToRecover), true)
                        exo.prepare()
                        exo.playWhenReady = true
                        exo.play()
                        resetLiveWatchdog()
                    }.onFailure {
                        Log.e("TivexaPlayback", "Automatic live recovery failed", it)
                    }
                }
            },
            delay
        )
        return true
    }

    private fun tryRecoverLivePlayback(exo: ExoPlayer, error: PlaybackException): Boolean {
        // Only decoder, network, HTTP status and malformed-container errors are retried. Any other
        // error falls through to the listener, which pauses playback.
        val shouldRecover = error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED

        if (!shouldRecover) return false

        // A false result here also makes the listener pause the player.
        return scheduleLiveRecovery(exo, error.errorCodeName)
    }

    private val liveWatchdogRunnable = object : Runnable {
        override fun run() {
            val exo = player
            val item = currentItem
            if (item?.kind != ContentKind.LIVE || exo == null) {
                resetLiveWatchdog()
                return
            }

            val now = SystemClock.elapsedRealtime()
            // While paused the loop keeps ticking, but it resets its timers on every tick.
            if (!exo.playWhenReady) {
                resetLiveWatchdog(now)
                progressHandler.postDelayed(this, liveWatchdogIntervalMs)
                return
            }

            when (exo.playbackState) {
                Player.STATE_BUFFERING -> {
                    // If buffering is first seen at tick t, recovery is scheduled on the first
                    // tick at or after t + 8 s.
                    if (liveBufferingStartedAtMs == 0L) liveBufferingStartedAtMs = now
                    if (!liveRecoveryScheduled && now - liveBufferingStartedAtMs >= liveBufferingThresholdMs) {
                        scheduleLiveRecovery(exo, "buffering>${liveBufferingThresholdMs}ms", baseDelayMs = 250L)
                    }
                }
                Player.STATE_READY -> {
                    liveBufferingStartedAtMs = 0L
                    val position = exo.currentPosition
                    val previousPosition = liveWatchdogLastPositionMs
                    // Readings of 10000 then 10200 one second apart differ by 200, which is under
                    // 500, so no progress is recorded. After 5 s of such readings a recovery is
                    // scheduled.
                    if (previousPosition == C.TIME_UNSET ||
                        abs(position - previousPosition) >= liveProgressToleranceMs
                    ) {
                        liveWatchdogLastPositionMs = position
                        liveWatchdogLastProgressAtMs = now
                    } else if (!liveRecoveryScheduled && now - liveWatchdogLastProgressAtMs >= liveFreezeThresholdMs) {
                        scheduleLiveRecovery(exo, "playback-freeze>${liveFreezeThresholdMs}ms", baseDelayMs = 250L)
                    }
                }
                Player.STATE_IDLE -> {
                    liveBufferingStartedAtMs = 0L
                    // This uses the last-progress timestamp, so an idle state that follows recent
                    // progress waits out the rest of the 5 s.
                    if (!liveRecoveryScheduled && now - liveWatchdogLastProgressAtMs >= liveFreezeThresholdMs) {
                        scheduleLiveRecovery(exo, "unexpected-idle", baseDelayMs = 250L)
                    }
                }
                else -> resetLiveWatchdog(now)
            }

            // The loop ends on its own once the item is no longer live or the player was replaced;
            // startLiveWatchdog restarts it.
            if (currentItem?.kind == ContentKind.LIVE && player === exo) {
                progressHandler.postDelayed(this, liveWatchdogIntervalMs)
            }
        }
    }

    /**
     * Removing pending callbacks first keeps repeated calls to a single loop.
     */
    private fun startLiveWatchdog() {
        progressHandler.removeCallbacks(liveWatchdogRunnable)
        resetLiveWatchdog()
        progressHandler.postDelayed(liveWatchdogRunnable, liveWatchdogIntervalMs)
    }

    private fun stopLiveWatchdog() {
        progressHandler.removeCallbacks(liveWatchdogRunnable)
        resetLiveWatchdog()
    }

    /**
     * Builds the player lazily and reuses it afterwards. The listener captures this exo instance,
     * so recovery checks compare against it.
     */
    private fun get(context: Context): ExoPlayer {
        player?.let { return it }
        val appContext = context.applicationContext
        val renderersFactory = PlayerConfigurator.createRenderersFactory(appContext)
        val exo = ExoPlayer.Builder(appContext, renderersFactory)
            .setLoadControl(PlayerConfigurator.createLoadControl(appContext))
            .setMediaSourceFactory(PlayerConfigurator.createMediaSourceFactory(appContext))
            .build()
        PlayerConfigurator.configureAudioFocus(exo, appContext)
        PlayerConfigurator.applyPlayerPreferences(exo, appContext)
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) saveCurrentProgress()
            }

            override fun onRenderedFirstFrame() {
                pendingFirstFrameMetric?.let(PerfMetrics::end)
                pendingFirstFrameMetric = null
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("TivexaPlayback", "Live/player error: ${error.errorCodeName}", error)
                if (tryRecoverLivePlayback(exo, error)) return
                // Pausing makes the watchdog reset on each tick instead of scheduling further
                // reloads.
                exo.playWhenReady = false
            }
        })
        player = exo
        return exo
    }

    fun play(
        context: Context,
        item: MediaEntry,
        forceRestart: Boolean = false
    ): ExoPlayer {
        progressContext = context.applicationContext
        // Saves the outgoing on-demand position before it is replaced or restarted.
        if (currentItem?.kind == ContentKind.VOD && (forceRestart || currentItem?.stableKey() != item.stableKey())) {
            saveCurrentProgress()
        }
        val exo = get(context)
        // When blocked, the shared player is returned stopped and empty, and no item is recorded.
        if (VpnSupport.blockPlaybackIfNeeded(context)) {
            exo.playWhenReady = false
            exo.stop()
            exo.clearMediaItems()
            currentItem = null
            currentUrl = null
            stopProgressSaving()
            return exo
        }
        val url = item.streamUrl.orEmpty()
        // A new URL or a forced restart gets a fresh recovery budget.
        if (forceRestart || currentUrl != url) {
            liveRecoveryAttempts = 0
            liveRecoveryWindowStartedMs = 0L
            liveRecoveryScheduled = false
            resetLiveWatchdog()
        }
        // A blank URL loads nothing, but it still becomes currentItem below.
        if (url.isNotBlank() && (forceRestart || currentUrl != url)) {
            pendingFirstFrameMetric = if (item.kind == ContentKind.LIVE) {
                "Live first frame"
            } else {
                "Film preview first frame"
            }
            PerfMetrics.begin(pendingFirstFrameMetric!!)
            PlayerConfigurator.applyPlayerPreferences(exo, context.applicationContext, true)
            exo.setMediaItem(mediaItemFor(url), true)
            if (item.kind == ContentKind.VOD) {
                // The seek happens before prepare, so loading starts at the resume point.
                val resume = PlaybackProgressStore(context).resumePosition(item)
                if (resume > 0L) exo.seekTo(resume)
            }
            exo.prepare()
            exo.playWhenReady = true
            currentUrl = url
        } else if (url.isNotBlank()) {
            // For the same URL the player re-prepares only when idle, for example after
            // stopPlayback.
            if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
            exo.playWhenReady = true
            exo.play()
        }
        currentItem = item
        // Kinds other than LIVE and VOD leave both timer loops as they were.
        if (item.kind == ContentKind.LIVE) {
            lastLiveItem = item
            SourceStore(context.applicationContext).saveLastLive(item)
            stopProgressSaving()
            startLiveWatchdog()
        } else if (item.kind == ContentKind.VOD) {
            stopLiveWatchdog()
            startProgressSaving()
        }
        return exo
    }

    private fun mediaItemFor(url: String): MediaItem {
        val builder = MediaItem.Builder().setUri(url)
        // The query and fragment are stripped before the extension check, so "x/list.M3U8?t=1" is
        // marked as HLS. Other URLs carry no MIME type.
        val path = url.substringBefore('?').substringBefore('#')
        if (path.endsWith(".m3u8", ignoreCase = true)) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        return builder.build()
    }

    /**
     * Binds the shared player to a view, first choosing lastLiveItem or currentItem as the item
     * that must have a URL.
     */
    fun attach(context: Context, view: PlayerView, preferLastLive: Boolean = false, playWhenReady: Boolean = false) {
        val fallback = if (preferLastLive) lastLiveItem else currentItem
        // With nothing playable, the view is unbound rather than left showing a stale player.
        if (fallback == null || fallback.streamUrl.isNullOrBlank()) {
            view.player = null
            return
        }
        val exo = get(context)
        // Restart the last live channel when something else is current.
        if (preferLastLive && currentItem?.kind != ContentKind.LIVE) {
            play(context, fallback)
        }
        PlayerConfigurator.applyPlayerPreferences(exo, context.applicationContext)
        PlayerConfigurator.applyResizeMode(view, context)
        // The view keeps showing the last frame while the player is reset.
        view.setKeepContentOnPlayerReset(true)
        if (view.player !== exo) view.player = exo
        if (playWhenReady) exo.playWhenReady = true
    }

    fun detach(view: PlayerView) {
        // A view holding some other player is left untouched.
        if (view.player === player) view.player = null
    }

    /**
     * Saves only when a context, an on-demand item, a player and a known positive duration all
     * exist.
     */
    fun saveCurrentProgress() {
        val context = progressContext ?: return
        val item = currentItem.takeIf { it?.kind == ContentKind.VOD } ?: return
        val exo = player ?: return
        val duration = exo.duration
        if (duration <= 0L || duration == C.TIME_UNSET) return
        PlaybackProgressStore(context).save(item, exo.currentPosition, duration)
    }

    private fun startProgressSaving() {
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.postDelayed(progressRunnable, 5_000)
    }

    private fun stopProgressSaving() {
        progressHandler.removeCallbacks(progressRunnable)
    }

    fun pause(): Boolean {
        val exo = player ?: return false
        exo.pause()
        resetLiveWatchdog()
        saveCurrentProgress()
        return true
    }

    fun resume(): Boolean {
        val exo = player ?: return false
        if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
        exo.playWhenReady = true
        exo.play()
        if (currentItem?.kind == ContentKind.LIVE) startLiveWatchdog()
        return true
    }

    fun togglePause(): Boolean {
        val exo = player ?: return false
        // A player with playWhenReady set counts as playing even while buffering. The method
        // returns true when it paused, false when it resumed.
        if (exo.isPlaying || exo.playWhenReady) {
            exo.pause()
            resetLiveWatchdog()
            saveCurrentProgress()
            return true
        }
        if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
        exo.playWhenReady = true
        exo.play()
        if (currentItem?.kind == ContentKind.LIVE) startLiveWatchdog()
        return false
    }

    /**
     * Keeps the player and the current item, so a later resume or same-URL play re-prepares from
     * idle.
     */
    fun stopPlayback(): Boolean {
        val exo = player ?: return false
        saveCurrentProgress()
        exo.playWhenReady = false
        exo.stop()
        stopLiveWatchdog()
        return true
    }

    fun isPlaying(): Boolean =
        player?.isPlaying == true

    fun currentPlayer(): ExoPlayer? = player


    /**
     * Builds a fresh player so builder-level settings take effect. Clearing currentUrl forces play
     * to reload, and on-demand items resume from the position saved just before release. If no
     * player existed, wasPaused is false.
     */
    fun restartForSettings(context: Context) {
        val item = currentItem ?: return
        val wasPaused = player?.playWhenReady == false
        saveCurrentProgress()
        runCatching {
            player?.apply {
                playWhenReady = false
                stop()
                release()
            }
        }
        player = null
        currentUrl = null
        val exo = play(context.applicationContext, item, forceRestart = true)
        if (wasPaused) exo.pause()
    }

    /**
     * Leaves the object as if never used; the next play or attach builds a new player.
     */
    fun stopAndRelease() {
        saveCurrentProgress()
        stopProgressSaving()
        stopLiveWatchdog()
        runCatching {
            player?.apply {
                playWhenReady = false
                stop()
                clearMediaItems()
                release()
            }
        }
        player = null
        currentItem = null
        lastLiveItem = null
        currentUrl = null
        pendingFirstFrameMetric = null
        progressContext = null
        liveRecoveryAttempts = 0
        liveRecoveryWindowStartedMs = 0L
        liveRecoveryScheduled = false
    }
    /**
     * Reflects the loaded item and URL, not whether the player is currently advancing.
     */
    fun isPlayingLive(): Boolean = currentItem?.kind == ContentKind.LIVE && !currentUrl.isNullOrBlank()
}
