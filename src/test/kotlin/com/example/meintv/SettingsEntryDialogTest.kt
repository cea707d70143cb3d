/*
 * One Robolectric test of the settings entry dialog for a child profile with parental settings and
 * a parent PIN. It opens the content sources page and the profiles and parental page, checks that
 * each first asks for the PIN, then enters the PIN and checks that the settings dialog appears. On
 * the app page it clicks two cards and checks that each opens its own follow-up dialog. Texts are
 * collected from all views of the latest dialog.
 */
package com.example.meintv

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsEntryDialogTest {
    @Before
    fun keys() = TestKeyStore.install()

    @Test fun childProfileNeedsTheParentPinForSourcesAndParentalPages() {
        // A bare AppCompatActivity is enough to host the dialogs; the app's own activities are not
        // needed.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val store = ProfileStore(activity); val child = store.add("Kind")!!
        // The child is selected only after the parent PIN is set, so every page below is opened as
        // the child.
        store.updateParentalSettings(child.id, true, 12); store.setParentPin("2468"); store.select(child.id)
        // The empty lambdas fill the dialog's callbacks, and only the page argument changes;
        // idling the main looper lets the dialog appear before it is read.
        fun open(page: SettingsEntryDialog.Page) { SettingsEntryDialog.show(activity, emptyList(), null, "", false, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, page); shadowOf(Looper.getMainLooper()).idle() }
        fun texts() = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        for (page in listOf(SettingsEntryDialog.Page.CONTENT_SOURCES, SettingsEntryDialog.Page.PROFILES_PARENTAL)) {
            open(page); val pin = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(texts().contains("PIN protected"))
            // The PIN goes into the first EditText of the prompt.
            views(pin.window!!.decorView).filterIsInstance<EditText>().first().setText("2468")
            pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
            assertTrue(texts().contains("Tivexa Settings"))
        }
        open(SettingsEntryDialog.Page.APP); val app = ShadowDialog.getLatestDialog()
        // Walks up from the matching TextView to the first clickable ancestor, because the card is
        // clickable and its label is not.
        fun card(t: String) { var v: View = views(app.window!!.decorView).filterIsInstance<TextView>().first { it.text == t }; while (!v.isClickable) v = v.parent as View; v.performClick(); shadowOf(Looper.getMainLooper()).idle() }
        card("Viewing history"); assertTrue(texts().contains("Clear viewing history?"))
        card("Language"); assertTrue(texts().contains("Choose the app's language."))
    }
    /**
     * Collects the tree depth first, with the root view first.
     */
    private fun views(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
}
