/*
 * Exercises the profile manager behind the parent PIN, PIN lockout after wrong entries, the
 * language picker at first start and from settings, and clearing of the viewing history. Every
 * test works on a plain AppCompatActivity built in start, after the network and TestKeyStore are
 * set up, and then drives the dialogs as a user would. The private helpers share one pattern: idle
 * the main looper, find the latest alert, act on its list or its first text field, then idle again
 * so any dialog opened in response exists before the next step.
 */
package com.example.meintv

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Profiles behind the parent PIN, the language picker and clearing the viewing history. */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ProfileLanguageSettingsTest {
    private lateinit var controller: ActivityController<AppCompatActivity>
    private val activity get() = controller.get()
    /**
     * A new ProfileStore on each access, so every assertion reads the current stored profiles.
     */
    private val store get() = ProfileStore(activity)

    @Before
    fun start() {
        MeinTvNetwork.initialize(RuntimeEnvironment.getApplication())
        // Installed before any PIN is set, because PIN storage needs a key store that this host
        // does not have.
        TestKeyStore.install()
        controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    }

    @Test
    fun profileManagementBehindTheParentPin() {
        val child = store.add("Kind")!!
        store.updateParentalSettings(child.id, true, 12)
        store.setParentPin("2468")
        ProfileManagerDialog.show(activity)
        // The manager opens behind the parent PIN gate, so it must be unlocked before any entry
        // can be picked.
        unlock("2468")

        pick("Add profile")
        type("Gast")
        pick("Gast")
        pick("Rename profile")
        type("Besuch")
        val guest = store.profiles().single { it.name == "Besuch" }
        pick("Besuch")
        pick("Enable kids profile")
        pick("FSK 6")
        assertTrue(store.profile(guest.id)!!.isChild)
        assertEquals(6, store.profile(guest.id)!!.maxAge)
        pick("Besuch")
        pick("Set PIN")
        // "12a4" is refused and the PIN dialog stays open, so the following "1357" goes into the
        // same dialog.
        type("12a4")
        assertTrue(alert().isShowing)
        type("1357")
        assertTrue(store.verifyPin(store.profile(guest.id)!!, "1357"))
        pick("Besuch")
        pick("Delete profile")
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(store.profile(guest.id))
        // Only the default profile and the child remain after the guest is deleted.
        assertEquals(listOf("Standard", "Kind"), store.profiles().map { it.name })
    }

    @Test
    fun childProfileNeedsTheParentPinAndFiveWrongTriesLockIt() {
        val child = store.add("Kind")!!
        store.updateParentalSettings(child.id, true, 12)
        store.setParentPin("2468")
        // The guard applies only while the child profile is the selected one.
        assertFalse(ParentAccessGuard.requiresForActiveChild(activity))
        store.select(child.id)
        assertTrue(ParentAccessGuard.requiresForActiveChild(activity))

        ProfileManagerDialog.show(activity)
        val pinDialog = alert()
        // Four wrong PINs give the plain retry message; the fifth switches to the lockout message.
        repeat(4) { unlock("1111") }
        assertEquals("Incorrect PIN. Please try again.", pinInput().error.toString())
        unlock("1111")
        assertTrue(pinInput().error.toString().startsWith("Too many attempts."))
        // While locked even the correct PIN is refused, and the same dialog stays open rather than
        // a new one appearing.
        unlock("2468")
        assertTrue(pinInput().error.toString().startsWith("Too many attempts."))
        assertTrue(pinDialog.isShowing)
        assertEquals(pinDialog, alert())
    }

    @Test
    fun languageAtTheFirstStartAndFromSettings() {
        var applied = 0
        LanguageSelectionDialog.show(activity, true) { applied++ }
        val firstStart = ShadowDialog.getLatestDialog()
        // At first start back does not dismiss the picker, so a language has to be chosen.
        firstStart.onBackPressed()
        assertTrue(firstStart.isShowing)
        click(firstStart, "Deutsch")
        assertEquals(1, applied)
        assertEquals("de", LanguageManager.effectiveLanguage(activity))

        val settingsDialog = Dialog(activity).apply { show() }
        // The action closes the settings dialog before opening the picker, whose entry for the
        // current language is marked as selected.
        LanguageSelectAction(settingsDialog, activity)()
        assertFalse(settingsDialog.isShowing)
        val picker = ShadowDialog.getLatestDialog()
        assertTrue(texts(picker).any { it.endsWith("Deutsch   •   Ausgewählt") })
        click(picker, "English")
        assertEquals("en", LanguageManager.selectedTag(activity))
        // Picking from settings leaves a one-time flag behind, which this call reports and
        // consumes.
        assertTrue(LanguageManager.consumeReturnToSettings(activity))
    }

    @Test
    fun clearingTheViewingHistory() {
        val film = MediaEntry("202", "xtream", "Berlin, Nacht und Nebel", ContentKind.VOD, streamUrl = "http://127.0.0.1:9/movie/202.mkv")
        val channel = MediaEntry("101", "xtream", "Sportkanal 1 HD", ContentKind.LIVE, streamUrl = "http://127.0.0.1:9/live/101.ts")
        val sources = SourceStore(activity)
        sources.save(StubPanel.xtream())
        sources.saveLastLive(channel)
        LibraryStore(activity).addRecent(film)
        PlaybackProgressStore(activity).save(film, 600_000, 5_400_000)
        SeriesProgressStore(activity).remember("xtream", "301", "Serie", null, Episode("3011", "Pilot", 1, 1, "http://127.0.0.1:9/series/3011.mp4"))
        // A playing channel, so that the clear can be shown to release the shared player as well.
        PlaybackSession.play(activity, channel)

        // The action only asks for confirmation; the stores are cleared once the positive button
        // is clicked and the looper has run.
        ClearViewingHistoryAction(activity, Dialog(activity))()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(LibraryStore(activity).recent("xtream").isEmpty())
        assertEquals(0L, PlaybackProgressStore(activity).resumePosition(film))
        assertTrue(SeriesProgressStore(activity).all("xtream").isEmpty())
        assertNull(sources.lastLive("xtream"))
        assertNull(PlaybackSession.currentPlayer())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun alert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * The first EditText in the latest alert, used both for PIN entry and for profile names.
     */
    private fun pinInput() = views(alert().window!!.decorView).filterIsInstance<EditText>().first()

    private fun unlock(pin: String) {
        idle()
        pinInput().setText(pin)
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Picks the list entry of the latest dialog whose label holds the text. */
    private fun pick(text: String) {
        idle()
        val dialog = alert()
        // Matches by substring against each adapter item's string, and the first match wins, so a
        // label contained in an earlier entry would be picked instead.
        val index = (0 until dialog.listView.adapter.count).first { text in dialog.listView.adapter.getItem(it).toString() }
        shadowOf(dialog).clickOnItem(index)
        idle()
    }

    private fun type(text: String) {
        idle()
        pinInput().setText(text)
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun click(dialog: Dialog, text: String) {
        // The first TextView in the dialog whose text contains the label is clicked.
        views(dialog.window!!.decorView).filterIsInstance<TextView>().first { text in it.text.toString() }.performClick()
        idle()
    }

    private fun texts(dialog: Dialog) = views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Flattens the view tree depth first, parent before its children, so the first match in a
     * search is the topmost one in layout order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
}
