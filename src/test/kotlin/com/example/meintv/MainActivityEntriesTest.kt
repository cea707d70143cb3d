/*
 * Checks MainActivity's ways out of the home screen against StubPanel's Xtream source: the
 * discovery button, the search box's search action, global-search hits for a live channel and a
 * series, and the preview's volume buttons. @Before installs TestKeyStore before saving the
 * source, and @After releases PlaybackSession's player so none carries over into the next test.
 */
package com.example.meintv

import android.media.AudioManager
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The entries from the home screen to discovery, global search and details, and the preview's volume. */
@RunWith(RobolectricTestRunner::class)
class MainActivityEntriesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun source() {
        TestKeyStore.install()
        // The source is saved before start() creates the activity, so the activity finds it on
        // launch.
        SourceStore(app).save(StubPanel.xtream())
    }

    @After
    fun release() = PlaybackSession.stopAndRelease()

    /**
     * setup() runs create, start and resume, so clicks and started intents work as on a shown
     * screen.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun discoverySearchAndSearchHitsOpenTheirScreens() {
        val activity = start()
        activity.findViewById<Button>(R.id.netflixButton).performClick()
        assertEquals(DiscoveryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // onEditorAction with IME_ACTION_SEARCH simulates pressing search on the keyboard; idling
        // lets the resulting dialog show.
        activity.findViewById<EditText>(R.id.searchBox).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        val channel = MediaEntry("101", "xtream", "Sportkanal 1 HD", ContentKind.LIVE, streamUrl = "${StubPanel.url}/live/tester/secret123/101.ts")
        // A live channel hit opens PlayerActivity with its id as stream_id; the series hit below
        // opens MediaDetailsActivity with media_id instead.
        OpenGlobalSearchHandler(activity)(channel)
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("101", player.getStringExtra("stream_id"))
        OpenGlobalSearchHandler(activity)(MediaEntry("301", "xtream", "Hafenwache", ContentKind.SERIES, seriesId = "301"))
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(MediaDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("301", details.getStringExtra("media_id"))
    }

    @Test
    fun previewVolumeButtonsMuteAndRestore() {
        val activity = start()
        val audio = app.getSystemService(AudioManager::class.java)
        // Starts at 5 so each step can be traced: + raises it to 6, the speaker button mutes to 0,
        // and the muted button restores 6, not the starting 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // Flattens a view tree depth-first so buttons can be found by their text.
        fun views(view: android.view.View): List<android.view.View> =
            listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun button(text: String) = views(activity.window.decorView).filterIsInstance<Button>().first { it.text == text }
        button("+").performClick()
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        button("🔊").performClick()
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        button("🔇").performClick()
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
