/*
 * Tests offline downloads end to end: the manager enqueues items, WorkManager runs
 * OfflineDownloadWorker, and OfflineDownloadStore tracks state, part and final files, and each
 * item's secret URL. WorkManager keeps statics across tests, so @Before clears them and sets a
 * validated mobile network, and @After cancels all work and waits. Some tests let WorkManager run
 * the worker and poll the store. Others call the worker directly for one attempt, to check retry
 * and failure results. A local socket server with a latch tests pause and resume by Range request,
 * and DownloadsActivity is driven through its rows and buttons.
 */
package com.example.meintv

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the store is created inside the test, after setUp has run.
     */
    private val store by lazy { OfflineDownloadStore(app) }
    private val xtream = StubPanel.xtream()
    private val film by lazy { ContentRepository.load(xtream, ContentKind.VOD).items.first { it.id == "201" } }
    /**
     * The film's bytes are fetched straight from StubPanel with a separate client, as the
     * reference for comparing the downloaded file.
     */
    private val filmBytes by lazy { okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(film.streamUrl!!).build()).execute().use { it.body!!.bytes() } }

    @Before
    fun setUp() {
        TestKeyStore.install()
        // Every test starts on a connected, validated mobile network; the Wi-Fi-only test switches
        // later.
        useNetwork(ConnectivityManager.TYPE_MOBILE)
        // WorkManager keeps its instance and its constraint trackers in statics across tests: drop
        // them, so this test's application initialises WorkManager again on demand.
        listOf(WorkManagerImpl::class.java, Trackers::class.java).flatMap { type -> type.declaredFields.filter { it.type == type } }
            .forEach { it.isAccessible = true; it.set(null, null) }
    }

    @After
    fun tearDown() {
        // Waits on the cancel result, so no worker is still writing when the next test starts.
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    @Test
    fun filmAndEpisodeDownloadToCompletionThroughWorkManager() {
        val movie = OfflineDownloadManager.enqueueMovie(app, film).getOrThrow()
        val episode = ContentRepository.loadSeriesEpisodes(xtream, "301").first()
        val part = OfflineDownloadManager.enqueueEpisode(app, xtream.id, "Hafenwache", null, episode).getOrThrow()
        assertEquals(OfflineDownloadState.QUEUED, store.get(movie.id)!!.state)
        // An episode's title joins the series name with season and episode, here S01E01.
        assertEquals("Hafenwache • S01E01", part.title)

        waitFor { store.get(movie.id)!!.isReady && store.get(part.id)!!.isReady }
        // The expected sizes are 409 600 bytes (400 KB) for the film and 262 144 bytes (256 KB)
        // for the episode; each must match the final file and the stored count, with no part file
        // left.
        listOf(movie to 409_600L, part to 262_144L).forEach { (item, size) ->
            val done = store.get(item.id)!!
            assertEquals(size, store.finalFile(done).length())
            assertEquals(size, done.bytesDownloaded)
            assertEquals(100, done.percent)
            assertFalse(store.partFile(item.id).exists())
        }
        assertTrue(filmBytes.contentEquals(store.finalFile(movie).readBytes()))
        // Each download runs as unique work named offline_download_ plus the item id.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("offline_download_${movie.id}").get().single()
        assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        // A finished film is not downloaded again.
        assertEquals(movie.id, OfflineDownloadManager.enqueueMovie(app, film).getOrThrow().id)
        assertTrue(store.get(movie.id)!!.isReady)
    }

    @Test
    fun pauseThenResumeWithARangeRequestThenDelete() {
        // A slow server: the first 100 000 bytes, then nothing until [hold] is released.
        val data = ByteArray(409_600) { (it % 251).toByte() }
        val hold = CountDownLatch(1)
        val ranges = CopyOnWriteArrayList<String>()
        // Port 0 takes any free port; the socket listens only on loopback with a backlog of 50.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) server.accept().let { socket -> thread(isDaemon = true) { runCatching { socket.use {
                // Reads header lines up to the blank line and keeps the Range value after "=", so
                // "bytes=150000-" gives "150000-".
                val range = it.getInputStream().bufferedReader().lineSequence().takeWhile(String::isNotEmpty)
                    .firstOrNull { line -> line.startsWith("Range:", true) }?.substringAfter("=")
                ranges += range ?: "none"
                // With no Range, sending starts at 0; "150000-" starts at 150000.
                val from = range?.removeSuffix("-")?.toInt() ?: 0
                val out = it.getOutputStream()
                // Without Range the reply is 200 with the full length. With Range it is 206 with
                // Content-Range from-409599/409600 and length 409600 minus from.
                out.write(("HTTP/1.1 ${if (range == null) "200 OK" else "206 Partial Content\r\nContent-Range: bytes $from-${data.size - 1}/${data.size}"}" +
                    "\r\nContent-Length: ${data.size - from}\r\n\r\n").toByteArray())
                // The first, unranged reply sends 100 000 bytes and then blocks until hold is
                // released.
                if (range == null) { out.write(data, 0, 100_000); out.flush(); hold.await() }
                // After release, the first reply sends from byte 100 000 to the end; a ranged
                // reply sends from its requested start.
                val rest = if (range == null) 100_000 else from
                out.write(data, rest, data.size - rest)
            } } } }
        }
        // The film is copied with its URL pointing at the local server.
        val item = OfflineDownloadManager.enqueueMovie(app, film.copy(streamUrl = "http://127.0.0.1:${server.localPort}/movie/201.mp4")).getOrThrow()
        waitFor { store.get(item.id)!!.bytesDownloaded > 0L }

        // Pause while a read is under way; the read returns after the progress throttle has passed.
        OfflineDownloadManager.pause(app, item.id)
        idle()
        // Pausing cancels the unique work.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("offline_download_${item.id}").get().single().state)
        // The read stays blocked for 800 ms before hold is released.
        Thread.sleep(800)
        hold.countDown()
        repeat(25) { idle(); Thread.sleep(20) }
        assertEquals(OfflineDownloadState.PAUSED, store.get(item.id)!!.state)
        // The part file length after pausing is the offset the resume must request: the server
        // sees exactly two requests, "none" and that offset followed by "-".
        val kept = store.partFile(item.id).length()

        OfflineDownloadManager.resume(app, item.id).getOrThrow()
        waitFor { store.get(item.id)!!.isReady }
        assertEquals(listOf("none", "$kept-"), ranges)
        assertTrue(data.contentEquals(store.finalFile(item).readBytes()))

        // Deleting removes the record, the final file and the stored secret URL.
        OfflineDownloadManager.delete(app, item.id)
        assertNull(store.get(item.id))
        assertFalse(store.finalFile(item).exists())
        assertNull(store.readSecretUrl(item.id))
    }

    @Test
    fun wifiOnlyWaitsForAnUnmeteredNetwork() {
        val screen = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        // The switch is turned on through the screen's own row, then read back from the manager.
        screen.views().first { (it as? TextView)?.text == "Download over Wi-Fi only" }.performClick()
        assertTrue(OfflineDownloadManager.wifiOnly(app))

        val item = OfflineDownloadManager.enqueueMovie(app, film).getOrThrow()
        // On the metered mobile network, the item stays QUEUED after half a second of looper
        // rounds.
        repeat(25) { idle(); Thread.sleep(20) }
        assertEquals(OfflineDownloadState.QUEUED, store.get(item.id)!!.state)

        // A Wi-Fi network satisfies the constraint, so the queued work runs to completion.
        useNetwork(ConnectivityManager.TYPE_WIFI)
        waitFor { store.get(item.id)!!.isReady }
    }

    @Test
    fun downloadsScreenListsTheProfilesDownloadsWithTheirStates() {
        store.put(seeded("201", OfflineDownloadState.COMPLETED, 409_600))
        store.put(seeded("202", OfflineDownloadState.DOWNLOADING, 102_400))
        store.put(seeded("203", OfflineDownloadState.PAUSED, 204_800))
        store.put(seeded("204", OfflineDownloadState.FAILED, 0).copy(error = "Serverfehler 404"))
        // This item belongs to p_kids, so the screen opened for profile "default" leaves it out.
        store.put(seeded("205", OfflineDownloadState.COMPLETED, 409_600).copy(profileId = "p_kids"))

        val screen = Robolectric.buildActivity(DownloadsActivity::class.java, Intent(app, DownloadsActivity::class.java).putExtra("profile_id", "default")).setup().get()
        val texts = screen.views().mapNotNull { (it as? TextView)?.text?.toString() }
        // Subtitles follow the state: 102 400 of 409 600 bytes is 25%, 204 800 is 50%, and 409 600
        // bytes shows as 400.0 KB.
        assertTrue(texts.containsAll(listOf(
            "Movie • Available offline • 400.0 KB", "Movie • 25% • 100.0 KB / 400.0 KB",
            "Movie • Paused • 50%", "Movie • Failed • Serverfehler 404"
        )))
        assertFalse("Film 205" in texts)
        // Sorted labels: one Pause for the running item, Resume for the paused and failed ones,
        // and Play for the completed one.
        assertEquals(listOf("Pause", "Resume", "Resume", "▶ Play"), texts.filter { it in setOf("▶ Play", "Pause", "Resume") }.sorted())

        screen.button("Film 202", "Pause").performClick()
        assertEquals(OfflineDownloadState.PAUSED, store.get("default-202")!!.state)
        // Delete asks for confirmation; the positive button removes the item, and the row
        // disappears from the screen.
        screen.button("Film 204", "Delete").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(store.get("default-204"))
        assertFalse(screen.views().any { (it as? TextView)?.text == "Film 204" })
    }

    @Test
    fun finishedDownloadPlaysOfflineInThePlayer() {
        val item = seeded("201", OfflineDownloadState.COMPLETED, 409_600).also(store::put)
        // Sixteen bytes are written so that the final file exists when Play is tapped.
        store.finalFile(item).writeBytes(ByteArray(16))
        val screen = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        screen.button("Film 201", "▶ Play").performClick()

        // Play hands PlayerActivity a file URI to the final file, plus the download id, kind, and
        // title.
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(Uri.fromFile(store.finalFile(item)).toString(), started.getStringExtra("url"))
        assertEquals("file", Uri.parse(started.getStringExtra("url")).scheme)
        assertEquals(item.id, started.getStringExtra("offline_download_id"))
        assertEquals("VOD", started.getStringExtra("kind"))
        assertEquals("Film 201", started.getStringExtra("name"))
    }

    @Test
    fun deletingAProfileRemovesItsDownloads() {
        val profiles = ProfileStore(app)
        val kids = profiles.add("Kinder")!!
        profiles.select(kids.id)
        val item = OfflineDownloadManager.enqueueMovie(app, film).getOrThrow()
        waitFor { store.get(item.id)!!.isReady }
        // The item was enqueued while the kids profile was selected, so it belongs to that
        // profile.
        assertEquals(kids.id, item.profileId)

        // Deleting the profile also removes its download records and files.
        assertTrue(profiles.delete(kids.id))
        assertTrue(store.allForProfile(kids.id).isEmpty())
        assertFalse(store.finalFile(item).exists())
    }

    @Test
    fun hlsStreamIsRefused() {
        val live = film.copy(id = "101", streamUrl = "${StubPanel.url}/live/tester/secret123/101.m3u8", containerExtension = null)
        val result = OfflineDownloadManager.enqueueMovie(app, live)
        // An m3u8 URL fails with this message, and nothing is stored.
        assertEquals("HLS/m3u8 wird in der ersten Offline-Version noch nicht unterstützt.", result.exceptionOrNull()!!.message)
        assertTrue(store.allProfiles().isEmpty())
    }

    @Test
    fun rangeNotSatisfiableRestartsTheDownloadFromZero() {
        val item = seededWithUrl(film.streamUrl!!)
        // The part file already holds the whole film, so the resume request starts past the last
        // byte. The worker then removes the part file, resets the progress to 0, and asks for a
        // retry.
        store.partFile(item.id).writeBytes(ByteArray(409_600))

        assertEquals(ListenableWorker.Result.retry(), runWorker(item.id, attempt = 0))
        assertFalse(store.partFile(item.id).exists())
        assertEquals(0L, store.get(item.id)!!.bytesDownloaded)
        assertEquals(OfflineDownloadState.QUEUED, store.get(item.id)!!.state)

        // The second attempt starts from zero and finishes with the full film.
        assertEquals(ListenableWorker.Result.success(), runWorker(item.id, attempt = 1))
        assertTrue(filmBytes.contentEquals(store.finalFile(item).readBytes()))
    }

    @Test
    fun failedTriesAreRetriedThreeTimesThenTheDownloadFails() {
        // Id 999 does not exist on StubPanel, which answers with 404.
        val item = seededWithUrl("${StubPanel.url}/movie/tester/secret123/999.mp4")
        (0..2).forEach { attempt ->
            assertEquals(ListenableWorker.Result.retry(), runWorker(item.id, attempt))
            assertEquals(OfflineDownloadState.QUEUED, store.get(item.id)!!.state)
        }
        assertEquals(ListenableWorker.Result.failure(), runWorker(item.id, attempt = 3))
        assertEquals(OfflineDownloadState.FAILED, store.get(item.id)!!.state)
        assertEquals("Serverfehler 404", store.get(item.id)!!.error)
    }

    /**
     * Items get the id "default-" plus the media id, a total of 409 600 bytes, and no logo.
     */
    private fun seeded(mediaId: String, state: OfflineDownloadState, bytes: Long) = OfflineDownloadItem(
        id = "default-$mediaId", sourceId = xtream.id, mediaId = mediaId, title = "Film $mediaId", subtitle = "Movie",
        logo = null, extension = "mp4", contentType = "movie", state = state, bytesDownloaded = bytes, totalBytes = 409_600
    )

    private fun seededWithUrl(url: String) = seeded("201", OfflineDownloadState.QUEUED, 0).also {
        store.put(it)
        // The download URL is kept apart from the item, through saveSecretUrl.
        assertTrue(store.saveSecretUrl(it.id, url))
    }

    /** One try of the worker, as WorkManager runs it for the given attempt (0 is the first). */
    private fun runWorker(id: String, attempt: Int): ListenableWorker.Result {
        // A direct executor runs every task on the calling thread, so the worker's work finishes
        // before doWork returns.
        val direct = Executor { it.run() }
        // Progress and foreground updates return futures that are already complete, so the worker
        // never waits on them.
        val done = { SettableFuture.create<Void>().apply { set(null) } }
        val params = WorkerParameters(
            UUID.randomUUID(), workDataOf(OfflineDownloadWorker.KEY_DOWNLOAD_ID to id), emptyList(),
            WorkerParameters.RuntimeExtras(), attempt, direct, WorkManagerTaskExecutor(direct),
            WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> done() }, { _, _, _ -> done() }
        )
        // doWork is a suspend function, so runBlocking runs it to its result.
        return runBlocking { OfflineDownloadWorker(app, params).doWork() }
    }

    /** A connected network of [type]; Robolectric's is not validated, which WorkManager's CONNECTED asks for on API 26+. */
    private fun useNetwork(type: Int) {
        // Sets the active network's type and state, then marks its capabilities as validated.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks before idling, so a condition that already holds returns at once; after 500 rounds of
     * 20 ms the final assertion fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }

    /**
     * Lists the window's views depth-first, root first.
     */
    private fun android.app.Activity.views(): List<View> {
        fun walk(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()
        return walk(window.decorView)
    }

    /** The button with [label] in the row whose title is [title]. */
    private fun android.app.Activity.button(title: String, label: String): View {
        // A row is the first group whose first child shows the title. Its buttons are in the group
        // at child index 2, matched by label.
        val row = views().filterIsInstance<ViewGroup>().first { (it.getChildAt(0) as? TextView)?.text == title }
        return row.let { r -> (r.getChildAt(2) as ViewGroup).let { b -> (0 until b.childCount).map(b::getChildAt) } }
            .first { (it as TextView).text == label }
    }
}
