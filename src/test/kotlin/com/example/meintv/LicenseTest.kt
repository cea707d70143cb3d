/*
 * Exercises the app's licence flow under Robolectric, with every network licence check sent to
 * RefusingLicenseServer, whose request counter the tests read before and after each check. The
 * @Before step initialises MeinTvNetwork and then stores the server address. The @After step polls
 * the shared OkHttp dispatcher until no call is running or queued, so each test begins with no
 * request in flight. Helpers advance the main looper in short sleeps until a condition holds,
 * count the requests made by a check that reports completion through a callback, and backdate the
 * trial start in shared preferences.
 */
package com.example.meintv

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Until MeinTvApplication builds, the test initialises the network itself.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    /**
     * A getter, so each read fetches the application Robolectric created for the current test
     * rather than one captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // Every licence check goes to the refusing stand-in through the app's own server setting.
    @Before
    fun standIn() {
        // The network must be initialised before the server address is stored. getOrThrow fails
        // the setup at once if the address is rejected.
        MeinTvNetwork.initialize(app)
        PlayEntitlement.setLicenseServerBaseUrl(app, RefusingLicenseServer.url).getOrThrow()
    }

    // No licence request may outlive its test (the next one starts with the built-in server).
    @After
    fun settle() = waitUntil { MeinTvNetwork.client(10_000).dispatcher.let { it.runningCallsCount() + it.queuedCallsCount() == 0 } }

    /**
     * Polls up to 500 times, each round running the main looper's pending tasks and then sleeping
     * 20 ms, about 10 s in all. The final assertTrue checks once more, so a timeout fails the test
     * instead of returning quietly.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** Runs a check to its end and returns how many requests reached the stand-in. */
    private fun requestsOf(check: (onFinished: () -> Unit) -> Unit): Int {
        // The counter is shared across tests and never reset here, so the result is a difference:
        // a counter of 7 before and 9 after gives 2.
        val before = RefusingLicenseServer.requests.get()
        var finished = false
        // The check is handed a lambda that sets finished; waitUntil keeps the looper turning
        // until the check's onFinished has run.
        check { finished = true }
        waitUntil { finished }
        return RefusingLicenseServer.requests.get() - before
    }

    /**
     * setup() moves the activity through create, start and resume, so dialogs and started
     * activities can be attached to it.
     */
    private fun host() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * If the message view is missing, the safe call yields null and toString gives the text
     * "null", so an equality assertion fails rather than throwing.
     */
    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)?.text.toString()

    /**
     * Stores local_trial_start_ms as now minus the given days in milliseconds; 4.5 days is 388 800
     * 000 ms. commit() writes synchronously, so the next read sees the value.
     */
    private fun trialStartedAgo(days: Double) = app.getSharedPreferences("tivexa_direct_license", 0).edit()
        .putLong("local_trial_start_ms", System.currentTimeMillis() - (days * 24 * 60 * 60 * 1000).toLong()).commit()

    /**
     * The pairing dialog first shows the request text. When the request fails, its message changes
     * to the HTTP -1 text. The dialog stays open, the change callback never fires, and the app
     * stays unlicensed.
     */
    @Test
    fun buyingThroughPairingEndsInTheServersRefusal() {
        val activity = host()
        val before = RefusingLicenseServer.requests.get()
        var changed = false
        PlayPurchase.open(activity) { changed = true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Requesting activation code…", message(dialog))
        // Waits for the text to change rather than a fixed time, because the pairing request
        // completes off the main thread.
        waitUntil { "HTTP" in message(dialog) }
        assertEquals("Pairing-Server nicht erreichbar (HTTP -1).", message(dialog))
        assertTrue(dialog.isShowing)
        assertTrue(RefusingLicenseServer.requests.get() > before)
        assertFalse(changed)
        assertFalse(PlayEntitlement.isLicensed(activity))
    }

    /**
     * The first check must reach the server before restore opens its page; the page's URL carries
     * this installation's id, platform, distribution and version.
     */
    @Test
    fun restoreOpensTheRestorePageAndTheNextStartChecksAgain() {
        val activity = host()
        assertTrue(requestsOf { PlayEntitlement.initialize(activity, it) } > 0)
        PlayPurchase.restore(activity)
        // nextStartedActivity pops the intent Robolectric recorded when the activity called
        // startActivity.
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(
            "https://vendor.example/lizenz-wiederherstellen?installation_id=${DirectLicenseClient.installationId(activity)}" +
                "&platform=android&distribution=direct&version=3.0.49-staging",
            page.dataString
        )
        // Back from the page, inside the failure back-off: the check still asks the server.
        assertTrue(requestsOf { PlayEntitlement.initialize(activity, it) } > 0)
        // Neither check licensed the app, because the server refused both.
        assertFalse(PlayEntitlement.isLicensed(activity))
    }

    /**
     * Both built-in addresses are stored and read back unchanged. Then the settings path runs
     * twice: a custom address with a trailing slash is saved without the slash, and a plain-HTTP
     * address is rejected with a toast, leaving the previous value in place.
     */
    @Test
    fun choosingTheLicenseServer() {
        val activity = host()
        for (url in listOf(PlayEntitlement.productionLicenseServerUrl(), PlayEntitlement.testLicenseServerUrl())) {
            assertEquals(url, PlayEntitlement.setLicenseServerBaseUrl(activity, url).getOrThrow())
            assertEquals(url, PlayEntitlement.licenseServerBaseUrl(activity))
        }
        // From the settings card: the selector shows its three choices under the current address.
        fun chooseCustom(typed: String) {
            // Opens the settings dialog on its APP page with no-op callbacks and no sources;
            // idling lets it lay out.
            SettingsEntryDialog.show(activity, emptyList(), null, "", false, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, SettingsEntryDialog.Page.APP)
            shadowOf(Looper.getMainLooper()).idle()
            // The label is found first, then its parents are walked up to the first clickable
            // view, because the click listener is on the card and not on the label.
            var card: View = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().first { it.text == "License server (test)" }
            while (!card.isClickable) card = card.parent as View
            card.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val selector = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(views(selector.window!!.decorView).any { it is TextView && "Current: ${PlayEntitlement.licenseServerBaseUrl(activity)}" in it.text })
            assertTrue(selector.listView.isShown)
            assertEquals(3, selector.listView.count)
            // Position 2 is the last of the three choices; here it leads to the dialog with a text
            // field for a custom address.
            selector.listView.performItemClick(null, 2, 0)
            shadowOf(Looper.getMainLooper()).idle()
            val input = ShadowDialog.getLatestDialog() as AlertDialog
            views(input.window!!.decorView).filterIsInstance<EditText>().single().setText(typed)
            // The positive button applies the typed address; idling lets any toast and dialog
            // changes run.
            input.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A trailing slash is typed so that the next assertion shows it being trimmed.
        chooseCustom(RefusingLicenseServer.url + "/")
        assertEquals(RefusingLicenseServer.url, PlayEntitlement.licenseServerBaseUrl(activity))
        chooseCustom("http://127.0.0.1:1")
        assertEquals("Die Lizenzserver-Adresse muss HTTPS verwenden.", ShadowToast.getTextOfLatestToast())
        assertEquals(RefusingLicenseServer.url, PlayEntitlement.licenseServerBaseUrl(activity))
    }

    /**
     * Lists a view and all its descendants depth-first, root first.
     */
    private fun views(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Diagnostics show the stored status, proof and signature state, and the last successful
     * check. Clearing the cache through the dialog must not reset the trial start.
     */
    @Test
    fun licenseDiagnosticsAndTheCacheTest() {
        val activity = host()
        // The trial began six days ago, past the five-day trial.
        trialStartedAgo(6.0)
        LicenseDiagnosticsAction(activity)()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val text = message(dialog)
        assertTrue(text.startsWith("Stored status: TRIAL\n\nRecovery-Proof: missing\nEd25519 signature: invalid / not present\nkey_id: —"))
        assertTrue("Last successful server check: not stored" in text)
        // The positive button clears the status cache and confirms with a toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Status cache cleared."))
        // Clearing the cache starts no new trial.
        assertEquals(0L, PlayEntitlement.trialDaysRemaining(activity))
        assertFalse(PlayEntitlement.isLicensed(activity))
    }

    /**
     * With no stored start, 5 days remain. After 4.5 days, 0.5 day is left and counts as 1. At
     * exactly 5 days, 0 remain and the app is unlicensed.
     */
    @Test
    fun trialCountsFiveDaysFromTheFirstStart() {
        assertEquals(5L, PlayEntitlement.trialDaysRemaining(app))
        assertEquals("Trial · 5 d", PlayEntitlement.statusLabel(app))
        trialStartedAgo(4.5)
        assertEquals(1L, PlayEntitlement.trialDaysRemaining(app))
        trialStartedAgo(5.0)
        assertEquals(0L, PlayEntitlement.trialDaysRemaining(app))
        assertFalse(PlayEntitlement.isLicensed(app))
    }

    @Test
    fun offlineProofWithABadSignatureIsRefused() {
        // The payload names this installation's id, the same id later passed to the verifier.
        val id = DirectLicenseClient.installationId(app)
        // Encodes URL-safe Base64 without padding or line breaks.
        fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val payload = JSONObject().put("schema_version", 1).put("type", "tivexa_direct_license")
            .put("product_id", "tivexa_lifetime").put("distribution", "direct").put("installation_id", id)
            .put("license_id", "L-1").put("purchased_at_ms", 1L).put("issued_at_ms", 1L)
            .put("offline_from_ms", 1L).put("offline_permanent", true)
        // The proof JSON pairs the key id k1 with the encoded payload and a 64-byte signature
        // field.
        val proof = JSONObject().put("key_id", "k1").put("payload", b64(payload.toString().toByteArray()))
            .put("signature", b64(ByteArray(64) { 1 })).toString()
        // A valid curve point (Ed25519's base point) as the key; no private key is involved.
        val keys = JSONObject().put("k1", b64(byteArrayOf(0x58) + ByteArray(31) { 0x66 })).toString()
        // verifyPermanent must return null for this proof and key set.
        assertNull(DirectOfflineLicenseVerifier.verifyPermanent(proof, keys, id, null))
    }

    /**
     * The first sync reaches the server. A second sync right after sends nothing, because of the
     * failure back-off. forceCheck ignores the back-off and asks again. After the refusals the
     * snapshot still reports TRIAL.
     */
    @Test
    fun failedCheckBacksOffUntilForced() {
        assertTrue(requestsOf { DirectLicenseClient.sync(app, onFinished = it) } > 0)
        assertEquals(0, requestsOf { DirectLicenseClient.sync(app, onFinished = it) })
        assertTrue(requestsOf { PlayEntitlement.forceCheck(app, it) } > 0)
        assertEquals(DirectLicenseStatus.TRIAL, DirectLicenseClient.snapshot(app).status)
    }
}
