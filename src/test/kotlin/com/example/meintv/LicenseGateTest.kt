/*
 * Runs the licence gate inside the trial and after it. The first start shows no dialog. Then the
 * stored trial start is moved six days back and the activity resumes; this shows a non-cancelable
 * "Trial ended" dialog with buy, restore and exit buttons. settle waits until the shared network
 * client has no running or queued calls, both within the test and after each test.
 */
package com.example.meintv

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

// The gate as ProfileActivity runs it on each start; the licence server is LicenseTest's refusing stand-in.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun standIn() {
        MeinTvNetwork.initialize(app)
        // getOrThrow makes the setup fail when the server address is rejected.
        PlayEntitlement.setLicenseServerBaseUrl(app, RefusingLicenseServer.url).getOrThrow()
    }

    /**
     * Waiting for network idle keeps calls from this test from running into the next one.
     */
    @After
    fun settle() = waitUntil { MeinTvNetwork.client(10_000).dispatcher.let { it.runningCallsCount() + it.queuedCallsCount() == 0 } }

    private fun waitUntil(condition: () -> Boolean) {
        // This idles the main looper up to 500 times with 20 ms sleeps, then asserts once more so
        // that a timeout shows up as an assertion failure.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Test
    fun gatePassesDuringTheTrialAndBlocksWithBuyRestoreAndExitAfterIt() {
        val start = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        settle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // 6 × 24 × 60 × 60 × 1000 = 518,400,000 ms, so the trial start moves six days back. commit
        // writes synchronously, so the value is stored before the resume.
        app.getSharedPreferences("tivexa_direct_license", 0).edit()
            .putLong("local_trial_start_ms", System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000).commit()
        // Pausing and resuming runs the gate again on the same activity.
        start.pause().resume()
        settle()
        val gate = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(gate.isShowing)
        assertEquals("Trial ended", shadowOf(gate).title)
        assertFalse(shadowOf(gate).isCancelable)
        val buy = gate.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Buy full version", buy.text)
        assertEquals("Restore purchase", gate.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertEquals("Exit app", gate.getButton(AlertDialog.BUTTON_NEUTRAL).text)

        buy.performClick()
        // Buy opens a separate pairing dialog; dismissing it leaves the gate in place.
        val pairing = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(pairing.isShowing)
        pairing.dismiss()
        gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Restore starts an ACTION_VIEW intent, and the gate is still showing once the network has
        // settled.
        assertEquals(Intent.ACTION_VIEW, shadowOf(start.get()).nextStartedActivity.action)
        settle()
        assertTrue(gate.isShowing)

        gate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // Exit finishes the activity.
        assertTrue(start.get().isFinishing)
    }
}
