package com.example.meintv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayInputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Adding, editing, deleting and switching sources and the Xtream settings, from the settings rail button. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store get() = SourceStore(app)
    private val xtream = StubPanel.xtream()

    @Before
    fun clean() = TestKeyStore.install()

    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    @After
    fun release() = PlaybackSession.stopAndRelease()

    private fun start(vararg sources: SourceProfile): MainActivity {
        sources.forEach { store.save(it) }
        // An Xtream source set up before goes without the welcome.
        if (xtream in sources) store.saveXtreamContentPreferences(xtream.id, XtreamContentPreferences(), true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The showing dialog with this text (a title, card, button or field text). */
    private fun dialog(text: String): Dialog {
        fun find() = ShadowDialog.getShownDialogs().lastOrNull { d ->
            d.isShowing && d.window!!.decorView.allViews().any { it is TextView && it.text.toString() == text }
        }
        waitUntil { find() != null }
        return find()!!
    }

    private fun Dialog.click(text: String) {
        var view: View = window!!.decorView.textView(text)
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A row of an AlertDialog's list. */
    private fun Dialog.item(index: Int) {
        val list = (this as AlertDialog).listView
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Dialog.field(id: Int) = findViewById<EditText>(id)
    private fun Dialog.save() {
        (this as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settings from the rail button, then a page or card of its home page. */
    private fun MainActivity.settings(card: String): Dialog {
        findViewById<View>(R.id.sourceButton).performClick()
        dialog("Tivexa Settings").click(card)
        return dialog("Tivexa Settings")
    }

    private fun MainActivity.showLive() = findViewById<View>(R.id.liveButton).performClick()
    private fun MainActivity.groups() = findViewById<RecyclerView>(R.id.groupList).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun m3uSourcesByAddressWithTheirGuideAndFromAFile() {
        val main = start()
        main.settings("Content & sources").click("No source configured")
        val editor = dialog("Add source")
        val guide = StubPanel.url + "/xmltv.php?username=tester&password=secret123"
        editor.field(R.id.sourceName).setText("Panel-Liste")
        editor.field(R.id.m3uUrl).setText(StubPanel.url + "/playlist.m3u")
        editor.field(R.id.epgUrl).setText(guide)
        editor.save()
        waitUntil { store.current()?.name == "Panel-Liste" }
        main.showLive()
        waitUntil { "DE | Sport" in main.groups() }
        assertEquals(guide, main.effectiveEpgUrl)

        // A file from the document picker is imported into the source itself.
        val file = Uri.parse("content://downloads/meine-sender.m3u")
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream("#EXTM3U\n#EXTINF:-1 group-title=\"Lokal\",Lokaler Sender\nhttp://127.0.0.1/lokal.ts\n".toByteArray()))
        main.settings("Content & sources").click("Add source")
        val second = dialog("Add source")
        second.click("Choose M3U file …")
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals("meine-sender", second.field(R.id.sourceName).text.toString())
        assertEquals("Imported file: 1 entries", second.findViewById<TextView>(R.id.m3uFileStatus).text.toString())
        second.save()
        waitUntil { store.current()?.name == "meine-sender" }
        assertTrue(store.current()!!.m3uUrl.startsWith("#EXTM3U"))
        main.showLive()
        waitUntil { main.groups() == listOf("★ Favourites", "Lokal") }
    }

    @Test
    fun xtreamSourceWithItsAccountAndTheFirstSetupOfCountries() {
        val main = start(StubPanel.playlist())
        main.settings("Content & sources").click("Add source")
        val editor = dialog("Add source")
        editor.field(R.id.sourceName).setText("Anbieter")
        // The scheme comes from the http/https choice.
        editor.field(R.id.xtreamServer).setText(StubPanel.url.substringAfter("://"))
        editor.field(R.id.xtreamUser).setText(StubPanel.USER)
        editor.field(R.id.xtreamPassword).setText(StubPanel.PASSWORD)
        editor.save()
        val welcome = dialog("Welcome to Tivexa")
        assertTrue(welcome.window!!.decorView.allViews().any { it is TextView && it.text.startsWith("User: tester\nStatus: Active") })
        welcome.click("🇩🇪  Deutschland")
        welcome.window!!.decorView.textView("✓  🇩🇪  Deutschland")
        welcome.window!!.decorView.textView("1 countries chosen")
        welcome.save()
        val source = store.current()!!
        assertEquals(StubPanel.url, source.xtreamServer)
        assertTrue(store.xtreamSetupCompleted(source.id))
        assertEquals(setOf("DE"), store.xtreamContentPreferences(source.id).selectedCountries)
        main.showLive()
        waitUntil { main.groups() == listOf("★ Favourites", "DE | Sport") }
    }

    @Test
    fun editAndDeleteTheCurrentSource() {
        val main = start(StubPanel.playlist())
        main.settings("Content & sources").click("Edit current source")
        val editor = dialog("Edit source")
        assertEquals(StubPanel.url + "/playlist.m3u", editor.field(R.id.m3uUrl).text.toString())
        editor.field(R.id.sourceName).setText("Liste 2")
        editor.save()
        waitUntil { store.current()?.name == "Liste 2" }
        assertEquals("m3u", store.current()!!.id)

        main.settings("Content & sources").click("Delete current source")
        dialog("Delete source?").save()
        waitUntil { main.homeFavoritesRow.getChildAt(0)?.contentDescription == "NO SOURCE" }
        assertTrue(store.all().isEmpty())
    }

    @Test
    fun switchingSourcesWithOneOrSeveralActive() {
        val main = start(xtream, StubPanel.playlist())
        main.settings("Content & sources").click("Test M3U")
        waitUntil { store.current()?.name == TestM3u.SOURCE_NAME }
        main.showLive()
        waitUntil { "NASA | Moon & Earth" in main.groups() }

        // One active source: opening another replaces it.
        main.settings("Content & sources").click("Playlist")
        waitUntil { store.current()?.id == "m3u" }
        assertEquals(setOf("m3u"), store.activeSourceIds())

        // The source mode card leads to the choice of several active sources.
        main.settings("Content & sources").click("Source mode")
        dialog("Choose source").click("Source mode")
        dialog("Source mode").item(1)
        assertTrue(store.multiSourceEnabled())

        // At least one source stays active. (Each change recreates the screen.)
        start().settings("Content & sources").click("Active sources")
        val active = dialog("Active sources") as AlertDialog
        active.item(store.all().indexOfFirst { it.id == "m3u" })
        assertEquals("At least one source must remain active.", ShadowToast.getTextOfLatestToast())
        active.item(store.all().indexOfFirst { it.id == xtream.id })
        active.save()
        assertEquals(setOf("m3u", xtream.id), store.activeSourceIds())

        start().settings("Content & sources").click("Source mode")
        dialog("Sources").click("○  Panel  •  Xtream  •  Active")
        assertEquals(xtream.id, store.current()?.id)
        assertEquals(setOf("m3u", xtream.id), store.activeSourceIds())
    }

    @Test
    fun sourcesSharedByAllProfilesOrPerProfile() {
        val profiles = ProfileStore(app)
        val owner = profiles.activeProfileId()
        val guest = profiles.add("Gast")!!
        val main = start(xtream, StubPanel.playlist())
        main.settings("Profiles & parental control").click("Sources for profiles")
        dialog("○  Each profile uses its own source").click("○  Each profile uses its own source")
        assertFalse(ProfileSourceSelection.sharedForAllProfiles(app))

        profiles.select(guest.id)
        val guestScreen = start()
        guestScreen.settings("Content & sources").click("Panel")
        waitUntil { store.current()?.id == xtream.id }
        profiles.select(owner)
        start()
        assertEquals("m3u", store.current()?.id)
        profiles.select(guest.id)
        start()
        assertEquals(xtream.id, store.current()?.id)
    }

    @Test
    fun xtreamAccountAndContentSettings() {
        val main = start(xtream)
        main.settings("Content & sources").click("Xtream account & content")
        val panel = dialog("Xtream account & content")
        assertTrue(panel.window!!.decorView.allViews().any { it is TextView && it.text.startsWith("User: tester") })
        panel.click("Categories & filters")
        // On a touch screen the filters are a list; its second row is the adult content.
        dialog("Categories & filters").item(1)
        assertFalse(store.xtreamContentPreferences(xtream.id).hideAdult)
        ShadowDialog.getShownDialogs().filter { it !== panel }.forEach(Dialog::dismiss)

        panel.click("🇩🇪  Deutschland")
        panel.click("Hide 24/7 channels")
        panel.click("Show sport of all countries")
        panel.save()
        val preferences = store.xtreamContentPreferences(xtream.id)
        assertEquals(XtreamContentPreferences(setOf("DE"), hide24x7 = false, hideAdult = false, showInternationalSport = true), preferences)
        main.showLive()
        waitUntil { main.groups() == listOf("★ Favourites", "DE | 24/7 Serien", "DE | Sport") }
    }

    @Config(qualifiers = "television")
    @Test
    fun categoryManagerShowsHidesAddsPinsAndSearchesAndHiddenOnesComeBack() {
        val main = start(xtream)
        main.showLive()
        waitUntil { main.groups() == listOf("★ Favourites", "DE | Sport", "INT | Music", "UK | News") }
        main.settings("Content & sources").click("Categories")
        dialog("Xtream account & content").click("Categories & filters")
        dialog("Categories & filters").item(1)
        val list = dialog("Live TV categories")
        val search = list.window!!.decorView.allViews().filterIsInstance<EditText>().single()
        search.setText("uk")
        list.window!!.decorView.textView("1 of 5 categories")
        list.click("✓  UK | News")
        search.setText("")
        list.click("○  DE | 24/7 Serien")
        list.window!!.decorView.textView("✓  INT | Music").performLongClick()
        list.save()
        waitUntil { main.groups() == listOf("★ Favourites", "INT | Music", "DE | 24/7 Serien", "DE | Sport") }

        main.settings("Content & sources").click("Hidden categories")
        dialog("Show all hidden categories again?").save()
        waitUntil { "UK | News" in main.groups() }
    }

    @Test
    fun anOlderInstallsXtreamLoginIsImportedAndItsPlainPasswordRemoved() {
        val legacy = app.getSharedPreferences("meintv", Context.MODE_PRIVATE)
        legacy.edit().putString("xtream_server", StubPanel.url).putString("xtream_user", "tester")
            .putString("xtream_password", "secret123").commit()
        assertEquals("secret123", SourceStore(app).current()!!.xtreamPassword)
        assertFalse(legacy.contains("xtream_password"))
    }

    @Config(qualifiers = "television")
    @Test
    fun aSourceNeedsANameAndAnAddressAndAChildCannotShowAdultContent() {
        val main = start(xtream)
        main.settings("Content & sources").click("Add source")
        val editor = dialog("Add source")
        editor.save()
        assertEquals("Please enter a name.", editor.field(R.id.sourceName).error)
        editor.field(R.id.sourceName).setText("Neu")
        editor.save()
        assertEquals("Enter an M3U address, a file or an Xtream login.", editor.field(R.id.m3uUrl).error)
        editor.field(R.id.xtreamUser).setText("tester")
        editor.save()
        assertEquals("Required for Xtream.", editor.field(R.id.xtreamServer).error)
        assertTrue(editor.isShowing)
        assertEquals(1, store.all().size)

        val profiles = ProfileStore(app)
        val child = profiles.add("Kind")!!
        profiles.updateParentalSettings(child.id, isChild = true, maxAge = 12)
        profiles.select(child.id)
        main.showXtreamCategoryManager(xtream, emptyMap())
        dialog("Categories & filters").item(0)
        assertEquals("Erwachsene Inhalte sind in einem Kinderprofil gesperrt.", ShadowToast.getTextOfLatestToast())
        assertTrue(app.getSharedPreferences("meintv_sources", 0).getBoolean("xtream_hide_adult_${xtream.id}", false))
    }
}
