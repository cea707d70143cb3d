/*
 * Drives PlayerActivity under Robolectric against a local stub panel, covering live zapping with
 * now/next, live error recovery, offline resume and progress saving, episode navigation and
 * autoplay, picture-in-picture, the sleep timer, audio sync, the inline-to-fullscreen handover and
 * refused starts. Each test reaches the activity the way a real screen would, by building the same
 * intent extras and often tuning the shared PlaybackSession first. setUp must run before anything
 * touches the network or SourceStore, and tearDown releases the shared player and clears the
 * caches so that no test sees another's channel or EPG. Asynchronous work is awaited with
 * idleUntil, which advances the main looper and real time together.
 */
package com.example.meintv

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowToast

// Until MeinTvApplication builds, the test initialises the network itself.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * Read on each access, so every use sees the application of the current Robolectric
     * environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val xtream = StubPanel.xtream()
    /**
     * The stub panel film URL, built with the same user and password as the profile stored in
     * setUp so the player's requests match that profile.
     */
    private val film = "${StubPanel.url}/movie/tester/secret123/201.mp4"

    @Before
    fun setUp() {
        // Must come before any repository or player call, because those go through the shared
        // network setup.
        MeinTvNetwork.initialize(app)
        // The keystore-backed store is not on this host; SourceStore reads its plain fallback.
        app.getSharedPreferences("meintv_sources", Context.MODE_PRIVATE).edit().putString(
            "profiles",
            """[{"id":"xtream","name":"Panel","server":"${StubPanel.url}","user":"tester","password":"secret123"}]"""
        ).commit()
    }

    /**
     * PlaybackSession, SessionCache and EpgCache outlive a single test, so the player is released
     * and the caches are emptied to stop state leaking into the next test.
     */
    @After
    fun tearDown() {
        PlaybackSession.stopAndRelease()
        SessionCache.liveChannels = emptyList()
        EpgCache.programs = emptyMap()
    }

    /**
     * Each step advances the main looper by 100 ms and sleeps 20 ms of real time, which gives
     * background loaders and player threads room to finish; the default 300 steps covers 30 s of
     * looper time, and the final assert fails the test if the condition never held.
     */
    private fun idleUntil(steps: Int = 300, condition: () -> Boolean) {
        repeat(steps) {
            if (condition()) return
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("condition not reached", condition())
    }

    /**
     * setup() drives the activity through create, start and resume, so its views and player exist
     * when this returns.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()

    /** As MediaDetailsActivity.openMedia puts them. */
    private fun filmIntent(popup: Boolean = false) = Intent(app, PlayerActivity::class.java)
        .putExtra("name", "Der stille Hafen").putExtra("url", film).putExtra("kind", "VOD")
        .putExtra("popup_on_entry", popup).putExtra("tvg_id", null as String?).putExtra("description", "Eine Hafenmeisterin")

    /** As ProgramGuideActivity.openLiveFullScreen tunes the channel and puts them. */
    private fun guideIntent(channel: MediaEntry): Intent {
        // Tunes the shared session before the activity starts, which is why the test can expect
        // the activity to reuse that exact player instead of building its own.
        PlaybackSession.play(app, channel)
        return Intent(app, PlayerActivity::class.java)
            .putExtra("name", channel.name).putExtra("url", channel.streamUrl).putExtra("kind", "LIVE")
            .putExtra("tvg_id", channel.tvgId).putExtra("source_id", channel.sourceId)
            .putExtra("stream_id", channel.id).putExtra("return_to_live_preview", true)
    }

    /** As SeriesActivity starts an episode through SeriesPlaybackLauncher. */
    private fun episodeIntent(index: Int): Intent {
        // The episode list is loaded from the stub so the index bounds below match what the
        // launcher sees: index > 0 enables previous and index < lastIndex enables next.
        val episodes = ContentRepository.loadSeriesEpisodes(xtream, "301")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        SeriesPlaybackLauncher.start(host, xtream, "301", "Hafenwache", null, episodes[index], index > 0, index < episodes.lastIndex)
        // The launcher starts the activity from the throwaway host, and the intent it would have
        // started is captured from there.
        return shadowOf(host).nextStartedActivity
    }

    private fun text(activity: PlayerActivity, id: Int) = activity.findViewById<android.widget.TextView>(id).text.toString()

    @Test
    fun liveChannelWithNowNextAndPortraitZapList() {
        val channels = ContentRepository.loadCategory(xtream, ContentKind.LIVE, ContentCategory("1", "DE | Sport")).items
        // The zap list is filled from this cache, so it must be set before the activity starts.
        SessionCache.liveChannels = channels
        val activity = start(guideIntent(channels[0]))
        assertEquals("Sportkanal 1 HD", text(activity, R.id.playerTitle))
        assertSame(PlaybackSession.currentPlayer(), activity.findViewById<PlayerView>(R.id.playerView).player)

        // The EPG loads asynchronously; the line starts with "Now" only once the guide data has
        // arrived.
        idleUntil { text(activity, R.id.playerEpg).startsWith("Now") }
        val epg = text(activity, R.id.playerEpg)
        assertTrue(epg, epg.contains(EpgCache.current(channels[0])!!.title) && epg.contains("\nNext"))

        // The zap list is found by layout position, as the second child of the player view's
        // grandparent, so this breaks if that hierarchy changes.
        val zap = (activity.findViewById<View>(R.id.playerView).parent.parent as ViewGroup).getChildAt(1) as RecyclerView
        assertEquals(View.VISIBLE, zap.visibility)
        // The RecyclerView creates rows only after a layout pass, so row 1 is awaited before it is
        // clicked.
        idleUntil { zap.findViewHolderForAdapterPosition(1) != null }
        zap.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("102", PlaybackSession.currentItem?.id)
        assertEquals("Bundesliga Arena", text(activity, R.id.playerTitle))

        // Back to the guide: its preview takes the channel back, so the session keeps playing.
        activity.finish()
        // Runs the callbacks queued by finish so the session state below reflects the activity
        // having gone.
        shadowOf(getMainLooper()).idle()
        assertEquals("102", PlaybackSession.currentItem?.id)
        assertTrue(PlaybackSession.currentPlayer()!!.playWhenReady)
    }

    @Test
    fun watchdogRecoversLiveStreamAfterErrors() {
        // Channel 999 is answered by the stub with a bad HTTP status, as the listener's assertion
        // checks on every error.
        val gone = MediaEntry("999", "xtream", "Weg", ContentKind.LIVE, "${StubPanel.url}/live/tester/secret123/999.ts")
        val intent = guideIntent(gone)
        val player = PlaybackSession.currentPlayer()!!
        var errors = 0
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                assertEquals(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, error.errorCode)
                errors++
            }
        })
        start(intent)
        // Each error is followed by a reload; after three attempts within 30 s playback stops.
        idleUntil(400) { errors >= 2 }
        assertTrue(player.playWhenReady)
        idleUntil(400) { !player.playWhenReady }
        // Four errors are the first failure plus three reloads that each failed, after which the
        // watchdog stops instead of retrying again.
        assertEquals(4, errors)
    }

    @Test
    fun pendingLiveRecoveryKeepsThePauseAndTheNewChannel() {
        val gone = MediaEntry("999", "xtream", "Weg", ContentKind.LIVE, "${StubPanel.url}/live/tester/secret123/999.ts")
        val player = PlaybackSession.play(app, gone)
        var errors = 0
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
        // The error schedules a reload; pausing before it runs keeps the player paused.
        idleUntil { errors == 1 }
        PlaybackSession.pause()
        // Two seconds of looper time let the pending reload fire; it must leave the pause in
        // place.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(player.playWhenReady)
        // Resumed, the next error schedules a reload; another channel tuned before it stays on.
        PlaybackSession.resume()
        idleUntil { errors == 2 }
        val next = MediaEntry("101", "xtream", "Sportkanal 1 HD", ContentKind.LIVE, "${StubPanel.url}/live/tester/secret123/101.ts")
        PlaybackSession.play(app, next)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The reload scheduled for channel 999 has had its time, yet the player still holds the
        // newly tuned channel's URL.
        assertEquals(next.streamUrl, player.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun offlineFilmResumesAndSavesProgress() {
        val item = OfflineDownloadItem("dl1", "xtream", "201", "Der stille Hafen", "2019", null, "wav", "audio/wav", OfflineDownloadState.COMPLETED)
        // A silent 200 s WAV: its length is known without decoding.
        val data = 1000 * 2 * 200
        val wav = ByteArrayOutputStream().apply {
            // Writes the value low byte first, the little-endian order the WAV header fields use.
            fun int(v: Int, bytes: Int) = repeat(bytes) { write(v shr (8 * it) and 255) }
            write("RIFF".toByteArray()); int(36 + data, 4); write("WAVEfmt ".toByteArray()); int(16, 4); int(1, 2); int(1, 2)
            // Sample rate 1000, byte rate 2000 and block align 2 describe mono 16-bit audio, so
            // the player can compute the 200,000 ms duration from the sizes alone.
            int(1000, 4); int(2000, 4); int(2, 2); int(16, 2); write("data".toByteArray()); int(data, 4); write(ByteArray(data))
        }
        OfflineDownloadStore(app).finalFile(item).writeBytes(wav.toByteArray())
        val intent = OfflineDownloadManager.playbackIntent(app, item)!!
        val url = intent.getStringExtra("url")!!
        // A saved position of 120 s out of 200 s, which the preview below must pick up.
        PlaybackProgressStore(app).saveByUrl(url, 120_000, 200_000)
        // A preview of the film in the shared player at 90 s, left paused as the details screen leaves it.
        PlaybackSession.play(app, MediaEntry("201", "xtream", "Der stille Hafen", ContentKind.VOD, url))
        val preview = PlaybackSession.currentPlayer()!!
        // Waiting for 120 s confirms that the preview resumed from the saved progress before it is
        // moved back to 90 s.
        idleUntil { preview.duration == 200_000L && preview.currentPosition >= 120_000L }
        preview.seekTo(90_000)
        PlaybackSession.saveCurrentProgress()
        PlaybackSession.pause()

        val screen = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val activity = screen.get()
        assertEquals("Der stille Hafen", text(activity, R.id.playerTitle))
        val player = activity.vodPlayer!!
        idleUntil { player.duration == 200_000L }
        // The full-screen player starts at the preview's 90 s rather than the older 120 s, so the
        // position saved by the preview takes precedence.
        assertEquals(90_000L, player.currentPosition)

        player.seekTo(150_000)
        // Six seconds of looper time are enough for the full-screen player's progress saving to
        // record the seek to 150 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(150_000L, PlaybackProgressStore(app).resumePositionByUrl(url))
        // Back; the preview's saver has its turn and keeps the full-screen place.
        activity.finish()
        screen.pause().stop().destroy()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Still 150 s after the teardown, so the preview's saver, paused at 90 s, does not
        // overwrite the later full-screen position.
        assertEquals(150_000L, PlaybackProgressStore(app).resumePositionByUrl(url))
    }

    @Test
    fun episodeButtonsAndAutoplayAskingOnEveryThird() {
        val activity = start(episodeIntent(0))
        fun episode() = activity.intent.getStringExtra("episode_id")
        // Episode 0 has no predecessor, so the previous button is hidden.
        assertEquals(View.GONE, activity.vodPreviousButton!!.visibility)
        activity.vodNextButton!!.performClick()
        // Switching episodes rewrites the activity's own intent, which is why the episode_id extra
        // is the thing to watch.
        idleUntil { episode() == "4002" }
        assertEquals("Hafenwache • Nebelhorn", text(activity, R.id.playerTitle))
        assertEquals(View.VISIBLE, activity.vodPreviousButton!!.visibility)
        activity.vodPreviousButton!!.performClick()
        idleUntil { episode() == "4001" }

        // The first two ends advance on their own, from 4001 to 4002 and from 4002 to 4003.
        activity.onVodEnded()
        idleUntil { episode() == "4002" }
        activity.onVodEnded()
        idleUntil { episode() == "4003" }
        activity.onVodEnded()
        // The third end asks instead of advancing, so the episode stays 4003 until the positive
        // button is clicked.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("4003", episode())
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { episode() == "4004" }
        // Confirming resets the automatic-advance counter to 0, and the series progress records
        // the new episode 4004.
        assertEquals(0, activity.intent.getIntExtra("series_autoplay_completed_count", -1))
        assertEquals("4004", SeriesProgressStore(app).forSeries("xtream", "301")?.episodeId)
    }

    @Test
    fun pictureInPictureFromDetails() {
        val activity = start(filmIntent(popup = true))
        // The popup_on_entry extra makes the activity enter picture-in-picture as soon as it
        // starts.
        assertTrue(activity.isInPictureInPictureMode)
        // The mode change is delivered by the test itself; once it arrives the overlay hides and
        // the player view stops showing its controller.
        activity.onPictureInPictureModeChanged(true, Configuration(activity.resources.configuration))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playerOverlay).visibility)
        assertFalse(activity.findViewById<PlayerView>(R.id.playerView).useController)

        // The pause action of the PiP window.
        app.sendBroadcast(Intent("com.example.meintv.PIP_CONTROL").setPackage(app.packageName).putExtra("control", 1))
        shadowOf(getMainLooper()).idle()
        assertFalse(activity.vodPlayer!!.playWhenReady)
    }

    @Test
    fun sleepTimerEndsPlayback() {
        val activity = start(filmIntent())
        val overlay = activity.findViewById<ViewGroup>(R.id.playerOverlay)
        // The sleep button has no id of its own, so it is found among the overlay's buttons by its
        // leading symbol.
        val sleep = (0 until overlay.childCount).map(overlay::getChildAt).filterIsInstance<Button>().first { it.text.startsWith("⏾") }
        sleep.performClick()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // List entry 1 is the 15-minute choice, so end_at_ms lands between 14 and 15 minutes from
        // now.
        choices.performItemClick(choices.adapter.getView(1, null, choices), 1, 1)
        assertTrue(sleep.text.toString(), sleep.text.contains("until"))
        val endAt = activity.sleepTimerPrefs.getLong("end_at_ms", 0L)
        assertTrue(endAt - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)

        // The 15 minutes have passed.
        activity.sleepTimerPrefs.edit().putLong("end_at_ms", System.currentTimeMillis() - 1).commit()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(activity.isFinishing)
        assertNull(activity.vodPlayer)
        // When the timer fires it finishes the activity, releases the player and resets the stored
        // end time to 0.
        assertEquals(0L, activity.sleepTimerPrefs.getLong("end_at_ms", -1L))
        assertEquals("Sleep timer ended.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun audioSyncPreviewApplyAndRestore() {
        val activity = start(filmIntent())
        val settings = AppSettings(activity)
        val first = activity.vodPlayer!!
        first.seekTo(30_000)
        // The audio sync button is found by its label anywhere in the window.
        val button = activity.window.decorView.let { root ->
            ArrayList<android.view.View>().also { root.findViewsWithText(it, "Audio sync", android.view.View.FIND_VIEWS_WITH_TEXT) }
        }.first()
        button.performClick()
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        // Applying an offset stores it and rebuilds the player, which must resume at the old 30 s
        // position and be attached to the player view.
        AudioSyncPreview(settings, activity)(250)
        assertEquals(250, settings.audioSyncOffsetMs)
        assertNotSame(first, activity.vodPlayer)
        assertEquals(30_000L, activity.vodPlayer!!.currentPosition)
        assertSame(activity.vodPlayer, activity.findViewById<PlayerView>(R.id.playerView).player)

        // Cancel restores the offset the dialog opened with; OK keeps the previewed one.
        AudioSyncRestore(settings, activity, 0)()
        assertEquals(0, settings.audioSyncOffsetMs)
        AudioSyncPreview(settings, activity)(-120)
        // A fresh AppSettings on the application context reads -120, so the previewed offset was
        // persisted and not only held in memory.
        assertEquals(-120, AppSettings(app).audioSyncOffsetMs)

        // The rebuilt player's processor: later sound gets silence in front, earlier sound loses its start.
        fun shifted(offsetMs: Int): ByteBuffer = AudioSyncProcessor(offsetMs).run {
            configure(AudioProcessor.AudioFormat(1000, 1, C.ENCODING_PCM_16BIT))
            flush()
            queueInput(ByteBuffer.wrap(ByteArray(1000) { 1 }))
            output
        }
        // +250 ms puts 500 bytes of silence in front: 500 + 1000 = 1500 bytes, with byte 499 the
        // last silent one.
        assertEquals(1500, shifted(250).remaining())
        assertEquals(0.toByte(), shifted(250).get(499))
        // -250 ms drops the first 500 bytes, leaving 500; an offset of 0 makes the processor
        // inactive.
        assertEquals(500, shifted(-250).remaining())
        assertFalse(AudioSyncProcessor(0).apply { configure(AudioProcessor.AudioFormat(1000, 1, C.ENCODING_PCM_16BIT)) }.isActive)
    }

    @Test
    fun inlinePreviewFullScreenDialogAndBack() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The inline PlayerView fills the host, standing in for the details screen's preview.
        val inline = PlayerView(host).also(host::setContentView)
        PlaybackSession.play(host, MediaEntry("201", "xtream", "Der stille Hafen", ContentKind.VOD, film))
        PlaybackSession.attach(host, inline)
        val player = PlaybackSession.currentPlayer()

        // Showing the dialog moves the same player into the dialog's view and detaches it from the
        // inline view.
        VodFullscreenDialog.show(host, inline)
        val dialog = ShadowDialog.getLatestDialog()
        val full = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PlayerView
        assertSame(player, full.player)
        assertNull(inline.player)

        // Back hands the player back to the inline view, and the session keeps the same item.
        dialog.onBackPressed()
        shadowOf(getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertSame(player, inline.player)
        assertNull(full.player)
        assertEquals("201", PlaybackSession.currentItem?.id)
    }

    @Test
    fun playbackRefusedWithoutUrlOrUnderVpnRule() {
        // With no url extra the activity finishes straight away with a toast.
        val noUrl = start(filmIntent().apply { removeExtra("url") })
        assertTrue(noUrl.isFinishing)
        assertEquals("No stream to play.", ShadowToast.getTextOfLatestToast())

        // With the VPN rule switched on and no VPN reported on this host, the activity refuses to
        // start and creates no player.
        AppSettings(app).requireVpnForPlayback = true
        val blocked = start(filmIntent())
        assertTrue(blocked.isFinishing)
        assertNull(blocked.vodPlayer)
        assertEquals("Playback only with an active VPN.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lastEpisodeEndsTheSeries() {
        // Index 4 is the last episode, so the next button is hidden and the end of playback closes
        // the screen.
        val activity = start(episodeIntent(4))
        assertEquals(View.GONE, activity.vodNextButton!!.visibility)
        activity.onVodEnded()
        assertTrue(activity.isFinishing)
        assertEquals("Last episode of the series.", ShadowToast.getTextOfLatestToast())
    }
}
