/*
 * Drives MainActivity under Robolectric against StubPanel's Xtream and playlist sources: launch
 * through splash and profile picker, home rows, remote focus, category lists with now-and-next,
 * preview playback, favourites, recents, parental filtering, the remembered favourites group, and
 * stale category loads. EpgCache and SessionCache are shared static state, so @Before empties
 * them, and @After releases the player. Helpers wait by advancing the looper clock while sleeping,
 * since list content and guide data arrive asynchronously, and read names, groups and rows from
 * the activity's adapter and RecyclerViews.
 */
package com.example.meintv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val xtream = StubPanel.xtream()
    /**
     * Category id "1" is the sport group; its live items are used by several tests.
     */
    private val sport = ContentCategory("1", "DE | Sport")

    @Before
    fun clean() {
        TestKeyStore.install()
        // Cleared so guide data and the zapping list from an earlier test cannot satisfy this
        // test's waits.
        EpgCache.programs = emptyMap()
        SessionCache.liveChannels = emptyList()
    }

    @After
    fun release() = PlaybackSession.stopAndRelease()

    /**
     * Up to 400 rounds, each advancing the looper clock by 20 ms so delayed posts run, then
     * sleeping 20 ms of real time for background threads; about 8 s before fail().
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * Passing null skips saving, for tests that set up the stores themselves first.
     */
    private fun start(source: SourceProfile? = xtream): MainActivity {
        source?.let { SourceStore(app).save(it) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.names() = (0 until mediaAdapter.itemCount).map { mediaAdapter.itemAt(it)!!.name }
    private fun MainActivity.row(position: Int): View {
        // Waits until the RecyclerView has applied its adapter changes and bound a holder at that
        // position, since binding happens during a later layout pass.
        waitUntil { !mediaList.hasPendingAdapterUpdates() && mediaList.findViewHolderForAdapterPosition(position) != null }
        return mediaList.findViewHolderForAdapterPosition(position)!!.itemView
    }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads only the attached children, so this lists the group rows currently laid out.
     */
    private fun MainActivity.groups() = findViewById<RecyclerView>(R.id.groupList).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }
    private fun MainActivity.group(name: String) =
        findViewById<RecyclerView>(R.id.groupList).let { list -> (0 until list.childCount).map(list::getChildAt) }
            .first { (it as TextView).text == name }
    /**
     * Collects views whose content description contains the text.
     */
    private fun android.app.Activity.described(text: String) = ArrayList<View>().also {
        window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }

    /**
     * The launch intent resolves to SplashActivity. Splash then starts the profile picker, and
     * choosing Standard opens MainActivity showing home with the empty-favourites tile.
     */
    @Test
    fun launcherThroughTheProfilePickerToHome() {
        SourceStore(app).save(xtream)
        // The picker's licence check goes to the local refusing stand-in, not the built-in server.
        PlayEntitlement.setLicenseServerBaseUrl(app, RefusingLicenseServer.url).getOrThrow()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Splash starts its next activity asynchronously, so the test waits for the recorded
        // intent.
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        // The picker is built from the intent splash started, so its extras pass through
        // unchanged.
        val picker = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        picker.described("Standard").first().performClick()
        val home = shadowOf(picker).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        assertTrue(main.isHomeVisible)
        assertEquals(1, main.described("NOCH KEINE FAVORITEN").size)
    }

    /**
     * Seeds a favourite, the last live channel, and a recent film with a saved position. Home must
     * show all three. Tapping the last channel must leave home, play it, and fill the zapping
     * list.
     */
    @Test
    fun homeRowsWithContinueWatchingFavouritesAndTheLastChannel() {
        SourceStore(app).save(xtream)
        // Destructures the first two channels of the sport category; later assertions show their
        // ids are 101 and 102.
        val (sportOne, arena) = ContentRepository.loadCategory(xtream, ContentKind.LIVE, sport).items
        LibraryStore(app).toggleFavorite(sportOne)
        SourceStore(app).saveLastLive(arena)
        val film = ContentRepository.load(xtream, ContentKind.VOD).items.first { it.id == "201" }
        LibraryStore(app).addRecent(film)
        // Saves 600 000 of 5 400 000 ms, 10 of 90 minutes, so the film has a partial position; the
        // wait below expects its title on home.
        PlaybackProgressStore(app).save(film, 600_000L, 5_400_000L)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        waitUntil { main.described("Der stille Hafen").isNotEmpty() }
        assertEquals(listOf(sportOne.name), (0 until main.homeFavoritesRow.childCount).map { main.homeFavoritesRow.getChildAt(it).contentDescription })

        main.described("Bundesliga Arena").single().performClick()
        assertFalse(main.isHomeVisible)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val player = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("102", player.getStringExtra("stream_id"))
        // The whole category is put into SessionCache, and index 1 points at the tapped 102, so
        // zapping can move between neighbours.
        assertEquals(listOf("101", "102"), SessionCache.liveChannels.map { it.id })
        assertEquals(1, SessionCache.currentLiveIndex)

        // Pausing and resuming brings the home view back.
        controller.pause().resume()
        assertTrue(main.isHomeVisible)
    }

    /**
     * The television qualifier makes the activity use its D-pad layout, where focus moves between
     * tiles.
     */
    @Config(qualifiers = "television")
    @Test
    fun theRemoteMovesBetweenTheHomeTiles() {
        SourceStore(app).save(xtream)
        ContentRepository.loadCategory(xtream, ContentKind.LIVE, sport).items.forEach(LibraryStore(app)::toggleFavorite)
        val main = start(null)
        val favourites = main.homeFavoritesRow
        // Waits until the second tile has a width, because focus search only finds views that have
        // been laid out.
        waitUntil { main.described("NOTHING WATCHED YET").isNotEmpty() && favourites.getChildAt(1).width > 0 }
        favourites.getChildAt(0).requestFocusFromTouch()
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(favourites.getChildAt(1).isFocused)
        // Moving up from the first favourites row lands on the empty watched-row tile.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("NOTHING WATCHED YET", main.window.decorView.findFocus().contentDescription)
    }

    @Test
    fun liveChannelsByCategoryWithNowAndNextAndTheSearchBox() {
        val main = start()
        main.tap(R.id.liveButton)
        waitUntil { main.names() == listOf("Sportkanal 1 HD", "Bundesliga Arena") }
        // The favourites group is listed first, ahead of the source's own categories.
        assertEquals(listOf("★ Favourites", "DE | Sport", "INT | Music", "UK | News"), main.groups())

        val channel = main.mediaAdapter.itemAt(0)!!
        // Guide data arrives after the row is bound, so the test waits for the next-programme text
        // before checking both titles.
        waitUntil { main.row(0).findViewById<TextView>(R.id.programNext).text.isNotEmpty() }
        assertTrue(main.row(0).findViewById<TextView>(R.id.programCurrent).text.endsWith(EpgCache.current(channel)!!.title))
        assertTrue(main.row(0).findViewById<TextView>(R.id.programNext).text.endsWith(EpgCache.next(channel)!!.title))

        // Typing filters the list without case sensitivity, so "arena" keeps only Bundesliga
        // Arena.
        main.findViewById<TextView>(R.id.searchBox).text = "arena"
        assertEquals(listOf("Bundesliga Arena"), main.names())
        // The search is cleared before switching group, so the filter does not hide the news
        // channel.
        main.findViewById<TextView>(R.id.searchBox).text = ""
        main.group("UK | News").performClick()
        waitUntil { main.names() == listOf("UK News 24") }
    }

    @Test
    fun playlistChannelsTakeNowAndNextFromTheXmltvGuide() {
        // A playlist source has no panel guide, so now-and-next for its channels comes from the
        // XMLTV data.
        val main = start(StubPanel.playlist())
        main.tap(R.id.liveButton)
        waitUntil { main.groups().contains("DE | Sport") }
        main.group("DE | Sport").performClick()
        waitUntil { main.names() == listOf("Sportkanal 1 HD", "Bundesliga Arena") }
        val channel = main.mediaAdapter.itemAt(0)!!
        waitUntil { main.row(0).findViewById<TextView>(R.id.programNext).text.isNotEmpty() }
        assertTrue(main.row(0).findViewById<TextView>(R.id.programCurrent).text.endsWith(EpgCache.current(channel)!!.title))
    }

    @Test
    fun filmsAndSeriesByCategory() {
        val main = start()
        main.tap(R.id.moviesButton)
        waitUntil { main.names() == listOf("Der stille Hafen", "Berlin, Nacht und Nebel") }
        // Films list their categories without the favourites entry, while series below add it at
        // the top.
        assertEquals(listOf("DE | Kino", "DE | Thriller FSK 18", "UK | Movies"), main.groups())
        main.group("UK | Movies").performClick()
        waitUntil { main.names() == listOf("The Long Road North") }

        main.tap(R.id.seriesButton)
        waitUntil { main.names() == listOf("Hafenwache", "Das leere Haus") }
        assertEquals(listOf("★ Favourites", "DE | Serien", "UK | Series"), main.groups())
    }

    @Test
    fun channelAndFilmPreviewInThePreviewPlayer() {
        val main = start()
        main.tap(R.id.liveButton)
        waitUntil { main.names().size == 2 }
        // The first click on a row starts it in the preview player, sharing PlaybackSession's
        // player with the preview view.
        main.row(0).performClick()
        assertEquals("101", PlaybackSession.currentItem?.id)
        assertSame(PlaybackSession.currentPlayer(), main.findViewById<PlayerView>(R.id.previewPlayer).player)
        assertEquals("Sportkanal 1 HD", main.text(R.id.previewTitle))
        // A second click on the channel that plays opens it full screen.
        main.row(0).performClick()
        assertEquals("101", shadowOf(main).nextStartedActivity.getStringExtra("stream_id"))

        main.tap(R.id.moviesButton)
        waitUntil { main.names().size == 2 }
        // Row 1 of the films is 202, which replaces the playing channel in the preview.
        main.row(1).performClick()
        assertEquals("202", PlaybackSession.currentItem?.id)
        assertEquals("Berlin, Nacht und Nebel", main.text(R.id.previewTitle))
    }

    @Test
    fun favouritesAndRecentlyWatchedFromTheRail() {
        val main = start()
        main.tap(R.id.liveButton)
        waitUntil { main.names().size == 2 }
        // Favouriting row 1 and playing row 0 put different channels into the favourites and
        // recent lists.
        main.row(1).findViewById<Button>(R.id.favoriteButton).performClick()
        main.row(0).performClick()

        main.tap(R.id.favoritesButton)
        assertEquals(listOf("Bundesliga Arena"), main.names())
        main.tap(R.id.recentButton)
        assertEquals(listOf("Sportkanal 1 HD"), main.names())
    }

    @Test
    fun hiddenAndChildUnsafeCategoriesAreLeftOut() {
        SourceStore(app).save(xtream)
        // Hides live category "2", the UK news group; the live groups below leave it out.
        SourceStore(app).setCategoryHidden(xtream.id, ContentKind.LIVE, "2", true)
        val profiles = ProfileStore(app)
        val child = profiles.add("Kind")!!
        // A child profile with a maximum age of 12 also drops the Thriller FSK 18 film group.
        profiles.updateParentalSettings(child.id, isChild = true, maxAge = 12)
        profiles.select(child.id)

        val main = start(null)
        main.tap(R.id.liveButton)
        waitUntil { main.names().isNotEmpty() }
        assertEquals(listOf("★ Favourites", "DE | Sport", "INT | Music"), main.groups())
        main.tap(R.id.moviesButton)
        waitUntil { main.names().size == 2 }
        assertEquals(listOf("DE | Kino", "UK | Movies"), main.groups())

        // A playlist has no category settings; for a child its adult group is left out.
        val playlist = start(StubPanel.playlist())
        playlist.tap(R.id.liveButton)
        waitUntil { playlist.names().isNotEmpty() }
        // Playlist groups are checked for membership only, because their order is not under test
        // here.
        assertTrue("DE | Sport" in playlist.groups())
        assertFalse(playlist.groups().any { "XXX" in it })
    }

    @Test
    fun theFavouritesCategoryIsRememberedForLiveTv() {
        SourceStore(app).save(xtream)
        val news = ContentRepository.loadCategory(xtream, ContentKind.LIVE, ContentCategory("2", "UK | News")).items.single()
        LibraryStore(app).toggleFavorite(news)
        val main = start(null)
        main.tap(R.id.liveButton)
        waitUntil { main.names().size == 2 }
        main.group("★ Favourites").performClick()
        waitUntil { main.names() == listOf("UK News 24") }
        // The choice is stored under the key "__favorites__" for this source and kind.
        assertEquals("__favorites__", SourceStore(app).selectedCategoryId(xtream.id, ContentKind.LIVE))

        // A fresh activity opens live TV straight into the remembered favourites group.
        val again = start(null)
        again.tap(R.id.liveButton)
        waitUntil { again.names() == listOf("UK News 24") }
    }

    @Test
    fun categoriesOfASourceSwitchedWhileTheyLoadAreDropped() {
        val main = start()
        main.tap(R.id.liveButton)
        // The source is switched while the Xtream live categories are still loading.
        SourceStore(app).save(StubPanel.playlist())
        // The load of the old source has written its disk cache, so its answer is on the way.
        waitUntil { ContentCacheStore(app).readCategories(xtream.id, ContentKind.LIVE) != null }
        // Ten more looper and sleep rounds let the stale answer arrive; the activity must have
        // discarded it, leaving categories, cache and list empty.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        assertTrue(main.remoteCategories.isEmpty())
        assertTrue(main.categoryCache.isEmpty())
        assertEquals(0, main.mediaAdapter.itemCount)
    }
}
