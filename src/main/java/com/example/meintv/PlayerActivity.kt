/*
 * Plays one stream described by the launching intent's extras, which also serve as the activity's
 * record of what plays: zapping rewrites them, and the episode, PiP and autoplay code reads url,
 * series and neighbour flags from them. The kind extra splits the activity in two. On the live
 * path PlaybackSession owns the player and this screen only attaches its view; on the local path
 * vodPlayer is built, owned and released here. One main-thread handler drives both the periodic
 * progress save and the sleep-timer check, and onDestroy clears it. Picture-in-picture buttons
 * come back as broadcasts to a receiver kept from onCreate to onDestroy, and applyAudioSyncOffset
 * rebuilds whichever player is in use.
 */
package com.example.meintv

import android.app.PendingIntent
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The full-screen player. Live channels play through PlaybackSession's shared player, with the
 * channel's now/next and, in portrait, a zap list of the channel's group. Films, episodes,
 * replays and offline files play through a local ExoPlayer that saves its progress every 5 s and
 * on the way out; episodes get previous/next buttons and autoplay of the next one.
 */
class PlayerActivity : AppCompatActivity() {
    /**
     * Internal so that applyAudioSyncOffset, outside the class, can reattach the live player to
     * it.
     */
    internal lateinit var playerView: PlayerView
    private lateinit var overlay: ViewGroup
    private lateinit var titleView: TextView
    private lateinit var epgView: TextView
    private lateinit var sleepButton: Button
    private lateinit var zapList: RecyclerView
    /**
     * Runs progressSaver and sleepCheck on the main thread. onDestroy removes every callback on
     * it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Set once in onCreate from the kind extra. It decides which player the lifecycle methods,
     * sleep timer, PiP controls and audio sync act on.
     */
    internal var isLivePlayback = false
    /**
     * The playing channel. It is compared by stableKey to mark its row in the zap list and to
     * accept EPG updates only for it.
     */
    private var liveItem: MediaEntry? = null
    private var zapChannels: List<MediaEntry> = emptyList()
    /**
     * Non-null only between startLocalPlayer and releaseVodPlayer. progressSaver stops
     * rescheduling once it is null.
     */
    internal var vodPlayer: ExoPlayer? = null
    /**
     * Read from popup_on_entry and consumed by the first onResume, so picture-in-picture is
     * entered at most once on entry.
     */
    private var popupPending = false
    /**
     * True only after an onStop that paused playback, so onStart resumes what onStop paused and
     * does nothing on the first start.
     */
    private var stopped = false
    private var pipReceiver: BroadcastReceiver? = null

    internal var isInPipMode = false
    /**
     * Makes playAdjacent ignore further taps, PiP actions or end events while a transition is
     * already under way.
     */
    internal var episodeTransitionPending = false
    /**
     * While true, onVodEnded still saves progress but no longer decides about the next episode,
     * even if STATE_ENDED is reported again.
     */
    internal var seriesEndHandled = false
    /**
     * Holds end_at_ms, the wall-clock end of the sleep timer, or 0 when it is off. Being in prefs,
     * it outlives this activity.
     */
    internal val sleepTimerPrefs: SharedPreferences by lazy { getSharedPreferences("meintv_sleep_timer", MODE_PRIVATE) }
    internal var vodPreviousButton: Button? = null
    internal var vodNextButton: Button? = null
    internal var vodControls: View? = null
    /**
     * Derived from the stream URL in onCreate. Local progress is saved and resumed under it.
     */
    internal var vodProgressKey: String? = null
    /**
     * Set only by applyAudioSyncOffset before a rebuild. startLocalPlayer prefers it over the
     * stored resume point once, then clears it.
     */
    internal var restartPositionMs: Long? = null
    internal var restartShouldPlay = true
    internal lateinit var portraitZapAdapter: RecyclerView.Adapter<*>
    /**
     * Holds "sourceId|channelId" keys. playLive starts an EPG refresh only when add reports the
     * key as new.
     */
    internal val portraitEpgLoading: MutableSet<String> = mutableSetOf()

    /**
     * Saves every 5 s and reposts itself only while vodPlayer exists. moveSharedPreview is false,
     * so these periodic saves never seek the shared player.
     */
    private val progressSaver = object : Runnable {
        override fun run() {
            saveVodProgress(moveSharedPreview = false)
            if (vodPlayer != null) handler.postDelayed(this, 5_000)
        }
    }
    /**
     * Ends playback once end_at_ms has passed, otherwise schedules itself again. A timer set to 0
     * makes scheduleSleepCheck post nothing, which ends the loop.
     */
    private val sleepCheck = Runnable {
        val endAt = sleepTimerPrefs.getLong("end_at_ms", 0L)
        if (endAt > 0L && endAt <= System.currentTimeMillis()) finishForSleepTimer() else scheduleSleepCheck()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        TouchBackButton.install(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        playerView = findViewById(R.id.playerView)
        overlay = findViewById(R.id.playerOverlay)
        titleView = findViewById(R.id.playerTitle)
        epgView = findViewById(R.id.playerEpg)
        // zapList is added to the player frame's parent, the layout whose weights
        // applyOrientationLayout changes, with weight 1 so it fills whatever the frame leaves.
        zapList = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@PlayerActivity)
            visibility = View.GONE
        }
        // The adapter is created here because startLive, later in onCreate, notifies it.
        portraitZapAdapter = ZapAdapter()
        zapList.adapter = portraitZapAdapter
        (playerView.parent.parent as ViewGroup).addView(zapList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // The sleep button is added before the audio-sync button. setupVodControls later inserts
        // the episode row at the sleep button's index, ahead of both.
        sleepButton = Button(this).apply {
            isAllCaps = false
            setOnClickListener { chooseSleepTimer() }
        }
        overlay.addView(sleepButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        overlay.addView(Button(this).apply {
            isAllCaps = false
            text = "⇄ ${tr("Audio-Sync", "Audio sync")}"
            setOnClickListener { chooseAudioSync() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The overlay follows the controller's visibility, except in picture-in-picture, where it
        // stays hidden.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (!isInPipMode) overlay.visibility = visibility
        })

        val url = intent.getStringExtra("url")
        // A missing or blank url ends the activity before any player, receiver or sleep check is
        // set up.
        if (url.isNullOrBlank()) {
            Toast.makeText(this, tr("Kein Stream zum Abspielen.", "No stream to play."), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        if (VpnSupport.blockPlaybackIfNeeded(this)) {
            finish()
            return
        }
        // A timer that ran out while no player was open is stale and does not end this playback.
        if (sleepTimerPrefs.getLong("end_at_ms", 0L) in 1..System.currentTimeMillis()) {
            sleepTimerPrefs.edit().putLong("end_at_ms", 0L).apply()
        }
        updateSleepButton()
        scheduleSleepCheck()
        titleView.text = intent.getStringExtra("name").orEmpty()
        // Any kind other than LIVE's name, including no kind at all, takes the local-player path.
        isLivePlayback = intent.getStringExtra("kind") == ContentKind.LIVE.name
        if (isLivePlayback) {
            startLive(url)
        } else {
            // The shared player (a preview elsewhere) is silenced while the local one plays.
            PlaybackSession.pause()
            // The key is set before startLocalPlayer, which reads it to find the resume position.
            vodProgressKey = PlaybackProgressStore.keyForUrl(url)
            startLocalPlayer()
            // Builds the episode row only when is_episode is set.
            setupVodControls()
        }
        // Runs after both paths, so isLivePlayback is known when deciding on the portrait zap
        // list.
        applyOrientationLayout()
        registerPipReceiver()
        popupPending = intent.getBooleanExtra("popup_on_entry", false)
        playerView.requestFocus()
    }

    internal fun tr(de: String, en: String): String = UiText.detail(this, de, en)

    // ── Live ─────────────────────────────────────────────────────

    private fun startLive(url: String) {
        val streamId = intent.getStringExtra("stream_id")
        val sourceId = intent.getStringExtra("source_id")
        // The channel is looked up first in the cached list, matching the source only when one was
        // passed. Next comes the session's current item, if it is live and plays this URL.
        // Otherwise the channel is built from the extras, with the URL as its id when no stream_id
        // came.
        val item = SessionCache.liveChannels.firstOrNull { it.id == streamId && (sourceId == null || it.sourceId == sourceId) }
            ?: PlaybackSession.currentItem?.takeIf { it.kind == ContentKind.LIVE && it.streamUrl == url }
            ?: MediaEntry(
                id = streamId ?: url,
                sourceId = sourceId.orEmpty(),
                name = intent.getStringExtra("name").orEmpty(),
                kind = ContentKind.LIVE,
                streamUrl = url,
                tvgId = intent.getStringExtra("tvg_id")
            )
        playLive(item)
        zapChannels = SessionCache.liveChannels
        portraitZapAdapter.notifyDataSetChanged()
        // The guide's list may belong to another source or group; then the channel's own is loaded.
        if (zapChannels.none { it.stableKey() == item.stableKey() }) {
            lifecycleScope.launch {
                // Any failure while loading is turned into an empty list, which leaves the current
                // list in place.
                val channels = withContext(Dispatchers.IO) { runCatching { recoverLiveChannelList(item) }.getOrDefault(emptyList()) }
                if (channels.isEmpty() || isFinishing) return@launch
                SessionCache.liveChannels = channels
                zapChannels = channels
                // The session cache is replaced too. If the channel is not in the loaded list, the
                // index falls back to 0.
                SessionCache.currentLiveIndex = channels.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
                portraitZapAdapter.notifyDataSetChanged()
                requestVisibleZapEpg()
            }
        }
        // EPG for the visible rows is fetched whenever scrolling stops, and once after the first
        // layout through post.
        zapList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) requestVisibleZapEpg()
            }
        })
        zapList.post { requestVisibleZapEpg() }
    }

    private fun playLive(item: MediaEntry) {
        liveItem = item
        // The session starts the item first, then this view is bound to the session's player.
        PlaybackSession.play(this, item)
        PlaybackSession.attach(this, playerView)
        titleView.text = item.name
        updateEpg(item)
        // Without a stored source for the channel, no refresh starts and now/next come only from
        // what EpgCache already holds.
        val source = SourceStore(this).get(item.sourceId) ?: return
        val key = "${source.id}|${item.id}"
        if (portraitEpgLoading.add(key)) {
            lifecycleScope.launch { LiveEpgRefresher(item, this@PlayerActivity, key, source).refresh() }
        }
    }

    /**
     * Keeps the intent's extras in step with the channel now playing, then moves the ▶ marker by
     * rebinding the list.
     */
    private fun zapTo(channel: MediaEntry) {
        // A channel without a URL, or a blocked one, is ignored and the current channel keeps
        // playing.
        if (channel.streamUrl.isNullOrBlank() || VpnSupport.blockPlaybackIfNeeded(this)) return
        // Falls back to 0 if the channel is not in zapChannels.
        SessionCache.currentLiveIndex = zapChannels.indexOfFirst { it.id == channel.id }.coerceAtLeast(0)
        intent.putExtra("name", channel.name)
        intent.putExtra("url", channel.streamUrl)
        intent.putExtra("stream_id", channel.id)
        intent.putExtra("source_id", channel.sourceId)
        intent.putExtra("tvg_id", channel.tvgId)
        playLive(channel)
        portraitZapAdapter.notifyDataSetChanged()
    }

    private fun requestVisibleZapEpg() {
        val manager = zapList.layoutManager as LinearLayoutManager
        val first = manager.findFirstVisibleItemPosition()
        // last is clamped to the list's end. An empty list (first -1) or a range that has shrunk
        // past first returns early.
        val last = manager.findLastVisibleItemPosition().coerceAtMost(zapChannels.lastIndex)
        if (first < 0 || last < first) return
        // Keeps the current list, so the prefetch works on it even if zapChannels is replaced
        // meanwhile.
        val channels = zapChannels
        // The first visible row's source serves the whole range.
        val profile = SourceStore(this).get(channels[first].sourceId) ?: return
        lifecycleScope.launch { prefetchPortraitZapEpg(first, last, channels, profile) }
    }

    /**
     * For example, "News" now from 20:00 to 21:30 and "Film" next at 21:30 give two lines. With
     * neither cached, the fallback text is shown.
     */
    internal fun updateEpg(item: MediaEntry) {
        val now = EpgCache.current(item)
        val next = EpgCache.next(item)
        epgView.text = listOfNotNull(
            now?.let { "${tr("Jetzt", "Now")}  ${timeFormat.format(Date(it.start))}–${timeFormat.format(Date(it.stop))}  ${it.title}" },
            next?.let { "${tr("Danach", "Next")}  ${timeFormat.format(Date(it.start))}  ${it.title}" }
        ).joinToString("\n").ifEmpty { tr("Keine Programminformation", "No programme information") }
    }

    internal fun updatePortraitEpg(item: MediaEntry) {
        // Updates the text only while the zap list is showing and the item is the channel playing,
        // so results for other rows never replace it.
        if (zapList.visibility == View.VISIBLE && item.stableKey() == liveItem?.stableKey()) updateEpg(item)
    }

    /** In portrait a live channel gets a 16:9 picture with its group's channels below it. */
    private fun applyOrientationLayout() {
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val showZap = portrait && isLivePlayback && !isInPipMode
        val frame = playerView.parent as View
        frame.layoutParams = (frame.layoutParams as LinearLayout.LayoutParams).apply {
            if (showZap) {
                // For example, a width of 1080 px gives a 607 px frame (1080 × 9 / 16 in integer
                // math).
                height = resources.displayMetrics.widthPixels * 9 / 16
                weight = 0f
            } else {
                // Height 0 with weight 1 makes the frame take all remaining space.
                height = 0
                weight = 1f
            }
        }
        zapList.visibility = if (showZap) View.VISIBLE else View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyOrientationLayout()
    }

    /**
     * Reads zapChannels and liveItem when binding, so a change to either shows only after
     * notifyDataSetChanged.
     */
    private inner class ZapAdapter : RecyclerView.Adapter<ZapAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val logo: ImageView = view.findViewById(R.id.channelLogo)
            val name: TextView = view.findViewById(R.id.channelName)
            val group: TextView = view.findViewById(R.id.channelGroup)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))

        override fun getItemCount() = zapChannels.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val channel = zapChannels[position]
            val playing = channel.stableKey() == liveItem?.stableKey()
            holder.name.text = if (playing) "▶  ${channel.name}" else channel.name
            // The second line shows the current programme when it is cached, otherwise the
            // channel's group.
            holder.group.text = EpgCache.current(channel)?.let { "${timeFormat.format(Date(it.start))}  ${it.title}" }
                ?: channel.group.orEmpty()
            holder.logo.load(channel.logo)
            holder.itemView.setOnClickListener { zapTo(channel) }
        }
    }

    // ── Films, episodes, replays, offline files ──────────────────

    internal fun startLocalPlayer() {
        // Builds a new ExoPlayer on each call and overwrites vodPlayer. A previous player is
        // released first by the caller, as applyAudioSyncOffset does.
        val url = intent.getStringExtra("url") ?: return
        // The intent is rewritten for each next or previous episode.
        titleView.text = intent.getStringExtra("name").orEmpty()
        epgView.text = intent.getStringExtra("description").orEmpty()
        val settings = AppSettings(this)
        val player = ExoPlayer.Builder(
            this,
            PlayerConfigurator.createRenderersFactory(
                this,
                forcePcmStereo = settings.audioChannels == AppSettings.AudioChannels.STEREO,
                softwareAudioMimeTypes = setOf(MimeTypes.AUDIO_DTS).filter(AudioTrackPreferences::softwareSupports).toSet()
            )
        )
            .setLoadControl(PlayerConfigurator.createLoadControl(this))
            .setMediaSourceFactory(PlayerConfigurator.createMediaSourceFactory(this))
            .build()
        PlayerConfigurator.configureAudioFocus(player, this)
        PlayerConfigurator.applyPlayerPreferences(player, this, true)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) onVodEnded()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // In PiP the actions are rebuilt so the play/pause icon follows the playing state.
                if (isInPipMode) updatePictureInPictureParams()
            }

            // The position is saved and the overlay forced visible so the error code can be read.
            override fun onPlayerError(error: PlaybackException) {
                saveVodProgress()
                overlay.visibility = View.VISIBLE
                epgView.text = tr("Wiedergabe fehlgeschlagen", "Playback failed") + " (${error.errorCodeName})"
            }
        })
        val builder = MediaItem.Builder().setUri(url)
        // HLS is recognised by the path before any query string, in any letter case, and its MIME
        // type is set explicitly.
        if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        player.setMediaItem(builder.build())
        // The start position comes from a rebuild's saved position first, then from the stored
        // resume point, and otherwise is 0.
        val start = restartPositionMs ?: vodProgressKey?.let { PlaybackProgressStore(this).resumePositionByKey(it) } ?: 0L
        if (start > 0L) player.seekTo(start)
        // A normal start always plays. A rebuild keeps the earlier play or pause state.
        player.playWhenReady = restartPositionMs == null || restartShouldPlay
        // Cleared so that the next normal start resumes from the store again.
        restartPositionMs = null
        player.prepare()
        vodPlayer = player
        PlayerConfigurator.applyResizeMode(playerView, this)
        // Keeps the last frame on screen while a rebuild swaps players.
        playerView.setKeepContentOnPlayerReset(true)
        playerView.player = player
        // Removing before posting leaves a single save loop after repeated starts.
        handler.removeCallbacks(progressSaver)
        handler.postDelayed(progressSaver, 5_000)
    }

    internal fun saveVodProgress(moveSharedPreview: Boolean = true) {
        // Both a local player and a progress key are needed, so live playback saves nothing.
        val player = vodPlayer ?: return
        val key = vodProgressKey ?: return
        PlaybackProgressStore(this).saveByKey(key, player.currentPosition, player.duration)
        // The shared player's paused preview of this film keeps saving under the same key every
        // 5 s: it is moved to this place, so its saves keep it.
        if (moveSharedPreview && PlaybackSession.currentItem?.let(PlaybackProgressStore::keyFor) == key) PlaybackSession.currentPlayer()?.seekTo(player.currentPosition)
    }

    internal fun releaseVodPlayer() {
        // The save loop stops first, and vodPlayer is nulled before release, so no later save or
        // PiP update touches a released player.
        handler.removeCallbacks(progressSaver)
        val player = vodPlayer ?: return
        vodPlayer = null
        // Unbinds the view only if it still shows this player.
        if (playerView.player === player) playerView.player = null
        player.stop()
        player.release()
    }

    private val isEpisode get() = intent.getBooleanExtra("is_episode", false)

    internal fun setupVodControls() {
        // Builds the row only for episodes and only once. A second call keeps the existing row and
        // buttons.
        if (!isEpisode || vodControls != null) return
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        vodPreviousButton = Button(this).apply {
            text = tr("⏮ Vorherige Folge", "⏮ Previous episode")
            isAllCaps = false
            visibility = if (intent.getBooleanExtra("has_previous_episode", false)) View.VISIBLE else View.GONE
            setOnClickListener { playAdjacent(-1, this, 0) }
        }
        vodNextButton = Button(this).apply {
            text = tr("Nächste Folge ⏭", "Next episode ⏭")
            isAllCaps = false
            visibility = if (intent.getBooleanExtra("has_next_episode", false)) View.VISIBLE else View.GONE
            setOnClickListener { playAdjacent(1, this, 0) }
        }
        row.addView(vodPreviousButton)
        row.addView(vodNextButton)
        vodControls = row
        // Inserting at the sleep button's index places the row before the sleep and audio-sync
        // buttons.
        overlay.addView(row, overlay.indexOfChild(sleepButton))
    }

    private fun playAdjacent(direction: Int, trigger: Button?, completedAutoplays: Int) {
        if (episodeTransitionPending) return
        // direction is -1 for the previous episode and 1 for the next. Without the source, series
        // or episode extras it returns before anything is disabled.
        val profile = SourceStore(this).get(intent.getStringExtra("source_id")) ?: return
        val seriesId = intent.getStringExtra("series_id") ?: return
        val episodeId = intent.getStringExtra("episode_id") ?: return
        // The flag and the disabled buttons are set before the coroutine starts, so repeated taps
        // in the meantime are ignored.
        episodeTransitionPending = true
        vodPreviousButton?.isEnabled = false
        vodNextButton?.isEnabled = false
        lifecycleScope.launch {
            playAdjacentSeriesEpisode(
                direction,
                trigger,
                profile,
                seriesId,
                intent.getStringExtra("series_name").orEmpty(),
                intent.getStringExtra("series_logo").orEmpty(),
                episodeId,
                completedAutoplays
            )
        }
    }

    /**
     * The local player reached STATE_ENDED: a film stays on its last frame; an episode plays the
     * next one, and the last one closes the player.
     */
    internal fun onVodEnded() {
        // Saved first, so a film or a final episode keeps its last position.
        saveVodProgress()
        if (!isEpisode || seriesEndHandled) return
        seriesEndHandled = true
        if (!intent.getBooleanExtra("has_next_episode", false)) {
            Toast.makeText(this, tr("Letzte Folge der Serie.", "Last episode of the series."), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The count carried in the intent goes through SeriesAutoplay. Without a confirmation the
        // next episode plays with that count, while a confirmed one starts counting again from 0.
        val completed = SeriesAutoplay.completedCount(intent.getIntExtra("series_autoplay_completed_count", 0))
        if (!SeriesAutoplay.needsConfirmation(completed)) {
            playAdjacent(1, null, completed)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(tr("Weiterschauen?", "Still watching?"))
            .setMessage(tr("Die nächste Folge starten?", "Start the next episode?"))
            .setPositiveButton(tr("Nächste Folge", "Next episode")) { _, _ -> playAdjacent(1, null, 0) }
            .setNegativeButton(tr("Beenden", "Stop")) { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    // ── Sleep timer ──────────────────────────────────────────────

    /** The audio offset, heard while it is moved; Cancel goes back to the offset before. */
    private fun chooseAudioSync() {
        val settings = AppSettings(this)
        // The offset is captured before the dialog so Cancel can restore it. A chosen offset goes
        // through applyAudioSyncOffset, which rebuilds playback.
        val original = settings.audioSyncOffsetMs
        AudioSyncDialog.show(this, original, AudioSyncPreview(settings, this), AudioSyncRestore(settings, this, original)) { offset ->
            applyAudioSyncOffset(settings, this, offset)
        }
    }

    private fun chooseSleepTimer() {
        val minutes = intArrayOf(0, 15, 30, 60, 90)
        val labels = minutes.map { if (it == 0) tr("Aus", "Off") else "$it min" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(tr("Sleep-Timer", "Sleep timer"))
            .setItems(labels) { _, which ->
                val endAt = if (minutes[which] == 0) 0L else System.currentTimeMillis() + minutes[which] * 60_000L
                sleepTimerPrefs.edit().putLong("end_at_ms", endAt).apply()
                updateSleepButton()
                scheduleSleepCheck()
            }
            .show()
    }

    private fun updateSleepButton() {
        val endAt = sleepTimerPrefs.getLong("end_at_ms", 0L)
        // Shows the end time in HH:mm, e.g. "⏾ until 22:30".
        sleepButton.text = if (endAt > 0L) "⏾ ${tr("bis", "until")} ${timeFormat.format(Date(endAt))}" else "⏾ ${tr("Sleep-Timer", "Sleep timer")}"
    }

    private fun scheduleSleepCheck() {
        handler.removeCallbacks(sleepCheck)
        val endAt = sleepTimerPrefs.getLong("end_at_ms", 0L)
        // Waits until the end time but never longer than 60 s, so a changed clock is noticed
        // within a minute. With 20 s left it checks in 20 s, with 25 min left in 60 s, and a time
        // already passed gives 0.
        if (endAt > 0L) handler.postDelayed(sleepCheck, (endAt - System.currentTimeMillis()).coerceIn(0L, 60_000L))
    }

    internal fun finishForSleepTimer() {
        handler.removeCallbacks(sleepCheck)
        // The timer is cleared first so the next player does not end at once. Live playback is
        // stopped, not just paused.
        sleepTimerPrefs.edit().putLong("end_at_ms", 0L).apply()
        saveVodProgress()
        releaseVodPlayer()
        if (isLivePlayback) {
            PlaybackSession.detach(playerView)
            PlaybackSession.stopPlayback()
        }
        Toast.makeText(this, tr("Sleep-Timer abgelaufen.", "Sleep timer ended."), Toast.LENGTH_LONG).show()
        finish()
    }

    // ── Picture-in-picture ───────────────────────────────────────

    private fun registerPipReceiver() {
        // Picture-in-picture actions need API 26, so older devices register nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.getIntExtra("control", 0)) {
                    // Live toggles the shared session, while local playback flips playWhenReady.
                    PIP_PLAY_PAUSE -> if (isLivePlayback) PlaybackSession.togglePause() else vodPlayer?.let { it.playWhenReady = !it.playWhenReady }
                    PIP_PREVIOUS -> playAdjacent(-1, null, 0)
                    PIP_NEXT -> playAdjacent(1, null, 0)
                }
                // The actions are rebuilt after any control so their icons match the new state.
                updatePictureInPictureParams()
            }
        }
        // From API 33 the receiver is registered as not exported, and pipAction addresses its
        // broadcasts to this package.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Context.RECEIVER_NOT_EXPORTED else 0
        PlayerPlatformCalls.registerReceiver(this, receiver, IntentFilter(ACTION_PIP_CONTROL), flags)
        pipReceiver = receiver
    }

    private fun pipAction(control: Int, icon: Int, title: String): RemoteAction {
        val broadcast = Intent(ACTION_PIP_CONTROL).setPackage(packageName).putExtra("control", control)
        // The control number doubles as the request code, so each action keeps its own
        // PendingIntent instead of FLAG_UPDATE_CURRENT overwriting one shared intent's extra.
        val pending = PendingIntent.getBroadcast(this, control, broadcast, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return PlayerPlatformCalls.createRemoteAction(Icon.createWithResource(this, icon), title, title, pending)
    }

    private fun pictureInPictureParams(): android.app.PictureInPictureParams {
        // For local playback playWhenReady stands for playing, so a buffering film still offers
        // Pause.
        val playing = if (isLivePlayback) PlaybackSession.isPlaying() else vodPlayer?.playWhenReady == true
        val actions = mutableListOf<RemoteAction>()
        if (isEpisode && intent.getBooleanExtra("has_previous_episode", false)) {
            actions += pipAction(PIP_PREVIOUS, android.R.drawable.ic_media_previous, tr("Vorherige Folge", "Previous episode"))
        }
        // Actions appear in the order previous, play/pause, next, with the episode buttons only
        // when the extras say such an episode exists.
        actions += if (playing) {
            pipAction(PIP_PLAY_PAUSE, android.R.drawable.ic_media_pause, tr("Pause", "Pause"))
        } else {
            pipAction(PIP_PLAY_PAUSE, android.R.drawable.ic_media_play, tr("Abspielen", "Play"))
        }
        if (isEpisode && intent.getBooleanExtra("has_next_episode", false)) {
            actions += pipAction(PIP_NEXT, android.R.drawable.ic_media_next, tr("Nächste Folge", "Next episode"))
        }
        return PlayerPlatformCalls.newPictureInPictureParamsBuilder()
            .setAspectRatio(Rational(16, 9))
            .setActions(actions)
            .build()
    }

    internal fun updatePictureInPictureParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isFinishing) return
        // Failures of the platform call are swallowed.
        runCatching { PlayerPlatformCalls.setPictureInPictureParams(this, pictureInPictureParams()) }
    }

    private fun enterPictureInPicture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching { PlayerPlatformCalls.enterPictureInPictureMode(this, pictureInPictureParams()) }
    }

    internal fun applyPictureInPictureLayout() {
        // Hides every control and the zap list. Leaving PiP restores them in
        // onPictureInPictureModeChanged.
        playerView.useController = false
        playerView.hideController()
        overlay.visibility = View.GONE
        zapList.visibility = View.GONE
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isInPipMode = isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            applyPictureInPictureLayout()
            return
        }
        // Closing the PiP window stops the activity first; then playback ends here too.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            finish()
            return
        }
        // Back at full size the controller returns, and the layout is recomputed for the current
        // orientation.
        playerView.useController = true
        overlay.visibility = View.VISIBLE
        applyOrientationLayout()
    }

    // ── Lifecycle ────────────────────────────────────────────────

    override fun onResume() {
        super.onResume()
        // Done only once, so the activity can open straight into a popup window after its first
        // resume.
        if (popupPending) {
            popupPending = false
            enterPictureInPicture()
        }
    }

    override fun onStart() {
        super.onStart()
        // Skipped on the first start. After a stop, live reattaches with playback on and a local
        // player resumes.
        if (!stopped) return
        stopped = false
        if (isLivePlayback) PlaybackSession.attach(this, playerView, playWhenReady = true) else vodPlayer?.play()
    }

    override fun onStop() {
        super.onStop()
        // In PiP or while finishing nothing is paused here, so PiP keeps playing and teardown is
        // left to onDestroy.
        if (isInPipMode || isFinishing) return
        stopped = true
        saveVodProgress()
        vodPlayer?.pause()
        if (isLivePlayback) PlaybackSession.pause()
    }

    override fun onDestroy() {
        // Clears the progress and sleep loops before anything is released.
        handler.removeCallbacksAndMessages(null)
        pipReceiver?.let { runCatching { unregisterReceiver(it) } }
        pipReceiver = null
        // Progress and players are handled only if onCreate got as far as setting playerView.
        if (::playerView.isInitialized) {
            saveVodProgress()
            releaseVodPlayer()
            if (isLivePlayback) {
                PlaybackSession.detach(playerView)
                // The guide takes the channel back into its preview; anywhere else live stops.
                if (isFinishing && !intent.getBooleanExtra("return_to_live_preview", false)) PlaybackSession.pause()
            }
        }
        super.onDestroy()
    }

    private companion object {
        /**
         * PIP_PLAY_PAUSE, PIP_PREVIOUS and PIP_NEXT are both the control extra's values and the
         * PendingIntent request codes.
         */
        const val ACTION_PIP_CONTROL = "com.example.meintv.PIP_CONTROL"
        const val PIP_PLAY_PAUSE = 1
        const val PIP_PREVIOUS = 2
        const val PIP_NEXT = 3
    }
}

/**
 * The audio-sync dialog's offset, previewed or chosen: stores [offsetMs] and rebuilds playback,
 * because the AudioSyncProcessor takes its offset when the player is built.
 */
internal fun applyAudioSyncOffset(settings: AppSettings, activity: PlayerActivity, offsetMs: Int) {
    // The offset is stored before the rebuild so the new player reads it.
    settings.audioSyncOffsetMs = offsetMs
    if (activity.isLivePlayback) {
        // Live rebuilds the shared session and reattaches this screen's view to it.
        PlaybackSession.restartForSettings(activity)
        PlaybackSession.attach(activity, activity.playerView)
        return
    }
    val player = activity.vodPlayer ?: return
    // Position and play state are kept, so a film paused at 12:00 comes back paused at 12:00
    // rather than at the stored resume point.
    activity.restartPositionMs = player.currentPosition
    activity.restartShouldPlay = player.playWhenReady
    activity.releaseVodPlayer()
    activity.startLocalPlayer()
}
