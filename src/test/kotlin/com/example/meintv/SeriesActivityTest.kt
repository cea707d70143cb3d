/*
 * Robolectric tests of the series screen against the stub xtream source: season chips, episode
 * rows, the continue button driven by saved progress, starting an episode, starting a download,
 * and the message for a series without episodes. open builds the activity from source, series id
 * and name extras, then waits until the status text is hidden or no longer ends with an ellipsis,
 * which means loading has finished. rows runs an explicit measure and layout on the episode list
 * before reading its children, so that the titles reflect the adapter's current data after a
 * season change or a resume.
 */
package com.example.meintv

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The plain platform Application replaces the app's own, so nothing it would do at start runs;
 * setUp does the network and source setup itself.
 */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class SeriesActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestKeyStore.install()
        MeinTvNetwork.initialize(context)
        SourceStore(context).save(StubPanel.xtream())
        // WorkManager.initialize throws when it has already been initialized in this process;
        // runCatching lets later tests go on with the existing instance.
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
    }

    private fun open(seriesId: String, name: String): ActivityController<SeriesActivity> {
        val intent = Intent(context, SeriesActivity::class.java)
            .putExtra("source_id", "xtream").putExtra("series_id", seriesId).putExtra("name", name)
        val controller = Robolectric.buildActivity(SeriesActivity::class.java, intent).setup()
        val status = controller.get().findViewById<TextView>(R.id.seriesStatus)
        // A hidden status, or one no longer ending with the ellipsis, marks the end of loading;
        // the empty-series test relies on the status staying visible with its message.
        waitUntil { status.visibility == View.GONE || !status.text.endsWith("…") }
        return controller
    }

    private fun rows(activity: SeriesActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.episodeList)
        // Only rows that fit inside the 1080 by 1920 pixel layout become children and are
        // returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun SeriesActivity.titles() = rows(this).map { it.findViewById<TextView>(R.id.episodeTitle).text.toString() }

    @Test
    fun seasonsEpisodesWithProgressContinuePlayAndDownload() {
        val controller = open("301", "Hafenwache")
        val activity = controller.get()
        val chips = activity.findViewById<LinearLayout>(R.id.seriesSeasonChips)
        assertEquals(listOf(tr("Staffel 1", "Season 1"), tr("Staffel 2", "Season 2")), chips.allViews().filterIsInstance<Button>().map { it.text.toString() })
        // The first season is shown without a chip being clicked.
        assertEquals(listOf("S01E01  Ankunft", "S01E02  Nebelhorn", "S01E03  Ebbe"), activity.titles())
        // The continue button stays hidden while no episode has saved progress.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.seriesContinueButton).visibility)

        chips.getChildAt(1).performClick()
        assertTrue(chips.getChildAt(1).isSelected)
        assertEquals(listOf("S02E01  Neue Ufer", "S02E02  Sturmflut"), activity.titles())

        // Playing the first episode of season 2 (the fourth of five) starts the player.
        rows(activity)[0].performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.meintv.PlayerActivity", play.component!!.className)
        // Episode 4004 is the first of season 2, so both neighbour flags are true.
        assertEquals("4004", play.getStringExtra("episode_id"))
        assertTrue(play.getStringExtra("url")!!.endsWith("/series/tester/secret123/4004.mp4"))
        assertTrue(play.getBooleanExtra("has_previous_episode", false))
        assertTrue(play.getBooleanExtra("has_next_episode", false))

        // The player saved a position meanwhile: back on the screen, the row and continue show it.
        PlaybackProgressStore(context).saveByUrl(play.getStringExtra("url")!!, 600_000, 2_700_000)
        // Pausing and resuming the screen makes it read the saved progress again, which shows the
        // continue button and the row's progress text.
        controller.pause().resume()
        val continueButton = activity.findViewById<Button>(R.id.seriesContinueButton)
        assertEquals(View.VISIBLE, continueButton.visibility)
        // The continue button's text ends with the code of the episode that has progress.
        assertTrue(continueButton.text.endsWith("S02E01"))
        assertEquals(View.VISIBLE, rows(activity)[0].findViewById<View>(R.id.episodeProgressText).visibility)
        continueButton.performClick()
        assertEquals("4004", shadowOf(activity).nextStartedActivity.getStringExtra("episode_id"))

        // Row 1 of season 2 is episode 4005; its download button stores an offline entry under the
        // source and that episode id.
        rows(activity)[1].findViewById<Button>(R.id.episodeDownloadButton).performClick()
        assertNotNull(OfflineDownloadStore(context).findByMedia("xtream", "4005"))
        assertEquals(tr("Download wurde gestartet.", "Download started."), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSeriesWithoutEpisodes() {
        val activity = open("303", "Das leere Haus").get()
        // For series 303 the status shows the no-episodes text instead of being hidden.
        assertEquals(tr("Für diese Serie sind keine Folgen vorhanden.", "This series has no episodes."),
            activity.findViewById<TextView>(R.id.seriesStatus).text.toString())
        // No seasons produce no chips and no episode rows.
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.seriesSeasonChips).childCount)
        assertTrue(activity.titles().isEmpty())
        assertFalse(activity.findViewById<View>(R.id.seriesContinueButton).isShown)
    }
}
