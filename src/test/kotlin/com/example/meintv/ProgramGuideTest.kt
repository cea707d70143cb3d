/*
 * Robolectric tests that drive the programme guide end to end: opening it from the main screen,
 * playing a running programme in the preview and then full screen, stepping the grid through time,
 * replaying archived programmes, and setting, firing and removing reminders for each profile. Most
 * tests save a source, put the channel list into SessionCache and build ProgramGuideActivity from
 * an intent carrying stream_id and source_id. They then read the grid through slot and programme,
 * which idle the main looper until background loads have posted their results. The Before and
 * After hooks empty the process-wide caches and release the playback session, so each test starts
 * without earlier channels, programmes or a player.
 */
package com.example.meintv

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

/**
 * Every test renders in a fixed 960 by 540 dp landscape configuration, so the guide's layout and
 * the number of visible rows are the same in each run.
 */
@Config(qualifiers = "w960dp-h540dp-land")
@RunWith(RobolectricTestRunner::class)
class ProgramGuideTest {
    /**
     * The application context builds every store and supplies the alarm and notification services
     * that the reminder tests inspect.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val xtream = StubPanel.xtream()
    /**
     * loadCategory with this category returns the two sport channels; the first test asserts their
     * ids are 101 and 102, in that order.
     */
    private val sport = ContentCategory("1", "DE | Sport")
    /**
     * Index 0 to 3 of a row maps to these four programme buttons, and the tests treat each one as
     * a half-hour column; an index outside that range throws in slot.
     */
    private val slots = listOf(R.id.epgSlot0, R.id.epgSlot1, R.id.epgSlot2, R.id.epgSlot3)
    /**
     * A getter rather than a stored value, so every read takes the shadow of the application's
     * AlarmManager and sees alarms set or cancelled since the previous read.
     */
    private val alarms: ShadowAlarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun clean() {
        // The key store is installed before any store is created in the test.
        TestKeyStore.install()
        // With no cached programmes, the guide and the live list have to load their own guide
        // data.
        EpgCache.programs = emptyMap()
        // An empty channel list means that only the channels openGuide or MainActivity put here
        // reach the guide.
        SessionCache.liveChannels = emptyList()
        epgCategoryCache.clear()
    }

    /** The process-wide category guide cache would keep MainActivity from filling EpgCache in later tests. */
    @After
    fun release() {
        // Clears the session's current item and player, which the preview and VPN assertions read,
        // so that a later test starts without them.
        PlaybackSession.stopAndRelease()
        epgCategoryCache.clear()
    }

    /** The guide on a channel, with the extras and channel list MainActivity's guide buttons give it. */
    private fun openGuide(channel: MediaEntry, source: SourceProfile = xtream, channels: List<MediaEntry> = listOf(channel)): ProgramGuideActivity {
        // The source and channel list are written before the activity is built; the defaults give
        // a guide with one channel on the xtream source.
        SourceStore(app).save(source)
        SessionCache.liveChannels = channels
        val intent = Intent(app, ProgramGuideActivity::class.java)
            .putExtra("stream_id", channel.id).putExtra("source_id", source.id)
        // setup() takes the activity to resumed, but the guide's loads finish later, so callers
        // wait through programme or waitUntil before reading slots.
        return Robolectric.buildActivity(ProgramGuideActivity::class.java, intent).setup().get()
    }

    /**
     * Loads the sport category synchronously; callers index or destructure the resulting list, so
     * its order matters.
     */
    private fun sportChannels() = ContentRepository.loadCategory(xtream, ContentKind.LIVE, sport).items

    /**
     * Only rows currently attached to the RecyclerView are searched, and the channel name must
     * match exactly, so a channel outside the visible rows is never found and the wait fails after
     * its polls.
     */
    private fun ProgramGuideActivity.slot(channel: String, index: Int): Button {
        val grid = findViewById<RecyclerView>(R.id.epgGridList)
        fun row() = (0 until grid.childCount).map(grid::getChildAt)
            .firstOrNull { it.findViewById<TextView>(R.id.epgChannelName).text == channel }
        // Waiting until no adapter update or layout request is pending means the returned row is
        // bound to current data and not about to be rebound.
        waitUntil { !grid.hasPendingAdapterUpdates() && !grid.isLayoutRequested && row() != null }
        // The row is looked up again after the wait, because the view found during polling may
        // since have been recycled.
        return row()!!.findViewById(slots[index])
    }

    /** Waits until the slot shows a programme (not "Lädt…"), then returns its text. */
    private fun ProgramGuideActivity.programme(channel: String, index: Int): String {
        // Any text containing a colon counts as a loaded programme; slot is called afresh on each
        // poll, so a row that was rebound in the meantime is picked up.
        waitUntil { slot(channel, index).text.contains(":") }
        return slot(channel, index).text.toString()
    }

    private fun ProgramGuideActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The cast throws if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Dialog buttons answer through the main looper. */
    private fun press(button: Button) {
        button.performClick()
        // Idling runs what the click posted, such as dismissal and the next dialog, before the
        // test reads the screen again.
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Rounds a time down to the start of its half hour: for now = 1_000_000_000, now % 1_800_000 =
     * 1_000_000, giving 999_000_000.
     */
    private fun halfHour(now: Long = System.currentTimeMillis()) = now - now % 1_800_000L

    @Test
    fun theGuideFromTheRailWithLivePreviewTimeShiftAndFullScreen() {
        // The saved last live channel gives the main screen's programme button a channel to open
        // the guide on.
        SourceStore(app).save(xtream)
        val (sportOne, _) = sportChannels()
        SourceStore(app).saveLastLive(sportOne)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.programButton).performClick()
        // The button starts the guide only after work that is posted back to the main looper, so
        // the test polls for the started intent.
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ProgramGuideActivity::class.java.name, intent.component!!.className)
        assertEquals("101", intent.getStringExtra("stream_id"))
        // The main screen fills SessionCache with the whole category, and the guide uses that list
        // as its rows.
        assertEquals(listOf("101", "102"), SessionCache.liveChannels.map { it.id })

        // The guide is built from the exact intent the main screen sent.
        val guide = Robolectric.buildActivity(ProgramGuideActivity::class.java, intent).setup().get()
        // The running programme in slot 0 must end with the title EpgCache reports as current, so
        // the grid and the cache agree.
        assertTrue(guide.programme("Sportkanal 1 HD", 0).endsWith(EpgCache.current(sportOne)!!.title))
        assertTrue(guide.programme("Bundesliga Arena", 1).isNotEmpty())

        // OK on the running programme plays it in the preview; OK again opens it full screen.
        guide.slot("Sportkanal 1 HD", 0).performClick()
        // The first OK starts the channel in the shared PlaybackSession and attaches that same
        // player instance to the preview view.
        assertEquals("101", PlaybackSession.currentItem?.id)
        assertSame(PlaybackSession.currentPlayer(), guide.findViewById<PlayerView>(R.id.epgPreviewPlayer).player)
        assertEquals("Preview playing • press OK again for full screen", guide.text(R.id.epgStatus))
        // Because the preview already plays this programme, the same click now starts
        // PlayerActivity with kind LIVE.
        guide.slot("Sportkanal 1 HD", 0).performClick()
        val player = shadowOf(guide).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("101", player.getStringExtra("stream_id"))
        assertEquals("LIVE", player.getStringExtra("kind"))

        // RIGHT on the last slot moves the grid 30 minutes on.
        val second = guide.text(R.id.epgTime1)
        val later = guide.programme("Sportkanal 1 HD", 1)
        // The key goes to the last slot, the edge where the grid scrolls in time instead of moving
        // focus.
        guide.slot("Sportkanal 1 HD", 3).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(second, guide.text(R.id.epgTime0))
        assertEquals("30 minutes later", guide.text(R.id.epgStatus))
        // The programmes reload after the header changes, so only the slot text is waited for.
        waitUntil { guide.slot("Sportkanal 1 HD", 0).text.toString() == later }
    }

    @Test
    fun replayOfAPastProgrammeOnACatchUpChannel() {
        val channels = sportChannels()
        val guide = openGuide(channels[0], channels = channels)
        // Called for its wait only: the left key is sent once slot 0 shows a programme.
        guide.programme("Sportkanal 1 HD", 0)
        guide.slot("Sportkanal 1 HD", 0).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        // Going back in time loads the archive of the catch-up channels; ended programmes get ↺.
        waitUntil { guide.slot("Sportkanal 1 HD", 0).text.startsWith("↺") }
        // The second channel in the same column gets no replay marker.
        assertFalse(guide.slot("Bundesliga Arena", 0).text.startsWith("↺"))

        guide.slot("Sportkanal 1 HD", 0).performClick()
        val replay = shadowOf(guide).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, replay.component!!.className)
        // A replay starts the player as kind VOD, not LIVE.
        assertEquals("VOD", replay.getStringExtra("kind"))
        val url = replay.getStringExtra("url")!!
        // The URL must start with the stub panel's timeshift path for this account and end with
        // the stream id 101.
        assertTrue(url, url.startsWith("${StubPanel.url}/timeshift/tester/secret123/30/") && url.endsWith("/101.ts"))
        // Requesting the replay URL from the stub panel must answer 200.
        val connection = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    @Test
    fun aReminderWithLeadTimeRaisesItsAlarmAndTheReceiverPostsTheNotification() {
        // Granted first, because the test ends by reading the notification that the reminder
        // receiver posts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val channel = sportChannels()[0]
        val guide = openGuide(channel)
        // The slot text is cut after its first double space, and what remains is the title the
        // dialog and notification must show.
        val title = guide.programme("Sportkanal 1 HD", 2).substringAfter("  ")
        guide.slot("Sportkanal 1 HD", 2).performClick()
        assertEquals(title, dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The positive button of the programme dialog leads on to the list of lead times.
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // The lead times: at start, 5, 10, 15 and 30 minutes before.
        dialog().listView.performItemClick(null, 3, 3L)
        assertEquals("⏰ Saved • reminder 15 minutes before", guide.text(R.id.epgStatus))
        waitUntil { guide.slot("Sportkanal 1 HD", 2).text.startsWith("⏰") }

        // Slot 2 starts two half-hour columns after the current half hour; for a half hour at
        // 999_000_000 that is 1_002_600_000, and 15 minutes earlier gives the trigger
        // 1_001_700_000.
        val start = halfHour() + 3_600_000L
        // single() fails if the save scheduled no alarm or more than one.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(start - 15 * 60_000L, alarm.triggerAtMs)
        // fireAlarm delivers the alarm's pending intent; the idle then runs the receiver's work on
        // the main looper.
        alarms.fireAlarm(alarm)
        shadowOf(getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.endsWith("$title starts in 15 minutes on Sportkanal 1 HD."))
        // The notification's content intent opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Each reminder fires once.
        assertTrue(ProgramReminderStore(app).allProfiles().isEmpty())
    }

    @Test
    fun removingAReminder() {
        val channel = sportChannels()[0]
        // Entry 2 of the short guide is the programme that appears in slot 2 of the grid.
        val program = ContentRepository.loadShortEpg(xtream, channel, 10)[2]
        // Set as the guide's reminder dialog sets it.
        ProgramReminderScheduler.schedule(app, ProgramReminderStore(app).add(channel, program, minutesBefore = 5))
        val guide = openGuide(channel)
        waitUntil { guide.slot("Sportkanal 1 HD", 2).text.startsWith("⏰") }
        guide.slot("Sportkanal 1 HD", 2).performClick()
        val remove = dialog().getButton(AlertDialog.BUTTON_POSITIVE)
        // When a reminder already exists, the dialog's positive button offers removal instead.
        assertEquals("Remove reminder", remove.text.toString())
        press(remove)
        assertEquals("Reminder removed", guide.text(R.id.epgStatus))
        assertTrue(ProgramReminderStore(app).allProfiles().isEmpty())
        // Removal deletes the stored reminder and also cancels its alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        waitUntil { !guide.slot("Sportkanal 1 HD", 2).text.startsWith("⏰") }
    }

    @Test
    fun theXmltvGuideOfAPlaylistInTheGrid() {
        // A playlist source, whose guide comes from its XMLTV data instead of the panel API.
        SourceStore(app).save(StubPanel.playlist())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.liveButton).performClick()
        val groups = main.findViewById<RecyclerView>(R.id.groupList)
        // Group rows are matched by exact text; every attached child is cast to TextView.
        fun group(name: String) = (0 until groups.childCount).map(groups::getChildAt).firstOrNull { (it as TextView).text == name }
        waitUntil { group("DE | Sport") != null }
        group("DE | Sport")!!.performClick()
        // Both sport channels of the playlist have to load before the first one is picked.
        waitUntil { main.mediaAdapter.itemCount == 2 }
        val channel = main.mediaAdapter.itemAt(0)!!
        // The live list reads now and next from the playlist's url-tvg guide.
        waitUntil { EpgCache.current(channel) != null }
        // The row is clicked only once the list has laid out a view holder for position 0.
        waitUntil { main.mediaList.findViewHolderForAdapterPosition(0) != null }
        main.mediaList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        main.findViewById<View>(R.id.previewEpgButton).performClick()
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        // For this playlist channel the guide receives sportkanal1.de as stream_id.
        assertEquals("sportkanal1.de", intent.getStringExtra("stream_id"))

        val guide = Robolectric.buildActivity(ProgramGuideActivity::class.java, intent).setup().get()
        assertTrue(guide.programme("Sportkanal 1 HD", 0).endsWith(EpgCache.current(channel)!!.title))
        // The second channel's programme in slot 1 must end with the next programme that EpgCache
        // holds for it.
        assertTrue(guide.programme("Bundesliga Arena", 1).endsWith(EpgCache.next(main.mediaAdapter.itemAt(1)!!)!!.title))
    }

    @Test
    fun aReminderInThePastIsRefusedAndDroppedAtAppStart() {
        // The channel is built directly, so this test needs no loading from the source.
        val channel = MediaEntry("101", xtream.id, "Sportkanal 1 HD", ContentKind.LIVE, "${StubPanel.url}/live/tester/secret123/101.ts")
        val now = System.currentTimeMillis()
        val store = ProgramReminderStore(app)
        // The first programme ended 30 minutes ago; the second starts in one hour with no lead
        // time.
        val past = store.add(channel, Program("sportkanal1.de", now - 3_600_000L, now - 1_800_000L, "Vorbei"))
        val coming = store.add(channel, Program("sportkanal1.de", now + 3_600_000L, now + 5_400_000L, "Bald"), minutesBefore = 0)
        ProgramReminderScheduler.schedule(app, past)
        // Scheduling a reminder that has already passed sets no alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // The app start arms the stored reminders again and drops those that have passed.
        (app as MeinTvApplication).onCreate()
        // With a lead time of 0 the alarm fires at the start itself, and the passed reminder is
        // gone from the store.
        assertEquals(listOf(coming.startMs), alarms.scheduledAlarms.map { it.triggerAtMs })
        assertEquals(listOf(coming), store.allProfiles())
    }

    @Test
    fun remindersAreKeptPerProfile() {
        val channel = sportChannels()[0]
        val program = ContentRepository.loadShortEpg(xtream, channel, 10)[2]
        val store = ProgramReminderStore(app)
        // Saved while the default profile is selected.
        val forDefault = store.add(channel, program)
        val profiles = ProfileStore(app)
        val kid = profiles.add("Kind")!!
        // Selecting the child profile changes which reminders the guide and the store's all()
        // report.
        profiles.select(kid.id)

        // The other profile's guide shows no reminder and offers to set its own.
        val guide = openGuide(channel)
        assertFalse(guide.programme("Sportkanal 1 HD", 2).startsWith("⏰"))
        guide.slot("Sportkanal 1 HD", 2).performClick()
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // Position 0 is the reminder at the start time.
        dialog().listView.performItemClick(null, 0, 0L)
        // all() now lists only the child's reminder, whose id is the child profile id, a bar, and
        // the same id as the default profile's reminder.
        assertEquals(listOf("${kid.id}|${forDefault.id}"), store.all().map { it.id })
        assertEquals(listOf(forDefault), store.allForProfile("default"))
    }

    @Test
    fun aChannelWithoutCatchUpOffersNoReplay() {
        val playlist = StubPanel.playlist()
        val channels = ContentRepository.load(playlist, ContentKind.LIVE).items
        val arena = channels.first { it.name == "Bundesliga Arena" }
        // The playlist's guide, as the live list loads it; it reaches two hours back.
        EpgCache.programs = EpgRepository.load("${StubPanel.url}/epg.xml", setOf(arena.tvgId!!))
        val guide = openGuide(arena, playlist, channels)
        val running = guide.programme("Bundesliga Arena", 0)
        guide.slot("Bundesliga Arena", 0).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        // After the left key, slot 1 shows what slot 0 showed before, so the grid has moved one
        // column back.
        waitUntil { guide.slot("Bundesliga Arena", 1).text.toString() == running }
        val past = guide.programme("Bundesliga Arena", 0)
        assertFalse(past, past.startsWith("↺"))
        guide.slot("Bundesliga Arena", 0).performClick()
        // Without catch-up, a click on a past programme only sets a status message and starts no
        // activity.
        assertEquals("Replay unavailable for Bundesliga Arena", guide.text(R.id.epgStatus))
        assertNull(shadowOf(guide).nextStartedActivity)
    }
}
