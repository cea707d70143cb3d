/*
 * Robolectric tests of the settings hub: player choices reach the running PlaybackSession player
 * through the onApplied callback, network choices change MeinTvNetwork's client, a blank custom
 * DoH address is refused, the private DNS helper opens the system settings, diagnostics run
 * against the stub panel, and the VPN rule blocks playback. The helpers work by visible text:
 * click finds the first TextView containing the text in depth-first order, climbs to a clickable
 * ancestor, clicks it and idles the main looper. choose opens a hub row and picks an option in the
 * dialog it shows, and enter types into the single EditText and saves. applied counts how often
 * the hub reported a change.
 */
package com.example.meintv

import android.app.Dialog
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import okhttp3.Dns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The player and network settings hub, its dialogs and the VPN rule, with the shared player. */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var activity: AppCompatActivity
    /**
     * A new AppSettings is created on every read, so assertions see values the dialogs have just
     * saved.
     */
    private val settings get() = AppSettings(activity)
    /**
     * JUnit creates a new test instance for each test, so the count starts at 0 in every test.
     */
    private var applied = 0
    /**
     * The tests check session state and the player's parameters, not streamed content.
     */
    private val live = MediaEntry("101", "xtream", "Sportkanal 1 HD", ContentKind.LIVE, streamUrl = "http://127.0.0.1:9/live/101.ts")

    @Before
    fun start() {
        MeinTvNetwork.initialize(RuntimeEnvironment.getApplication())
        TestKeyStore.install()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun stop() = PlaybackSession.stopAndRelease()

    @Test
    fun playerSettingsReachTheRunningPlayer() {
        PlaybackSession.play(activity, live)
        val before = PlaybackSession.currentPlayer()
        // What MainActivity.applyPlayerSettingsNow does with the hub's onApplied.
        SettingsDialogs.showHub(activity, { applied++; PlaybackSession.restartForSettings(activity) }, false)
        val hub = dialog()
        choose(hub, "Aspect ratio", "Fill")
        choose(hub, "Maximum quality", "HD / 720p")
        choose(hub, "Buffer", "Stable")
        choose(hub, "Auto Frame Rate", "Off")
        choose(hub, "Audio language", "English")
        choose(hub, "Audio channels", "Stereo")
        choose(hub, "Subtitles", "Off")
        click(hub, "Audio-Sync")
        val sync = dialog() as AlertDialog
        // Progress 1250 shows as +250 ms and is saved as an offset of 250, so progress 1000 means
        // no offset.
        findAll<SeekBar>(sync.window!!.decorView).single().progress = 1250
        sync.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Seven choices plus the audio sync save, one call each.
        assertEquals(8, applied)
        assertTrue(texts(hub.window!!.decorView).containsAll(listOf("Fill", "HD / 720p", "+250 ms später")))

        val player = PlaybackSession.currentPlayer()!!
        // The restart created a new player instance instead of changing the old one.
        assertNotSame(before, player)
        val params = player.trackSelectionParameters
        // HD / 720p caps the video width at 1280, Stereo caps audio at 2 channels, English becomes
        // the language tag en, and Subtitles Off disables the text track type.
        assertEquals(1280, params.maxVideoWidth)
        assertEquals(2, params.maxAudioChannelCount)
        assertEquals(listOf("en"), params.preferredAudioLanguages)
        assertTrue(C.TRACK_TYPE_TEXT in params.disabledTrackTypes)
        assertEquals(AppSettings.BufferProfile.STABLE, settings.bufferProfile)
        assertEquals(AppSettings.FrameRateMode.OFF, settings.frameRateMode)
        assertEquals(250, settings.audioSyncOffsetMs)
        val view = PlayerView(activity)
        // A newly attached view takes the saved aspect ratio, Fill.
        PlaybackSession.attach(activity, view)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)

        click(hub, "Restore recommended settings")
        val restored = PlaybackSession.currentPlayer()!!.trackSelectionParameters
        // The recommended settings lift the width cap again and turn the text track back on.
        assertEquals(Int.MAX_VALUE, restored.maxVideoWidth)
        assertFalse(C.TRACK_TYPE_TEXT in restored.disabledTrackTypes)
        assertEquals(0, settings.audioSyncOffsetMs)
        assertTrue(ShadowToast.showedToast("Recommended settings restored"))
    }

    @Test
    fun networkSettingsReachTheClient() {
        // The network tests pass true as the hub's last argument, where the player test passes
        // false.
        SettingsDialogs.showHub(activity, { applied++ }, true)
        val hub = dialog()
        choose(hub, "Tivexa-DNS", "Custom DoH server")
        enter("dns.example.test")
        choose(hub, "Stream User-Agent", "Custom")
        enter("VLC/3.0 Test")
        choose(hub, "Connection timeout", "5 seconds")
        choose(hub, "Read timeout", "60 seconds")
        // The four choices each call onApplied once.
        assertEquals(4, applied)
        assertEquals("dns.example.test", settings.customDohUrl)
        val client = MeinTvNetwork.client()
        // A custom DoH server replaces the system resolver in the client.
        assertNotSame(Dns.SYSTEM, client.dns)
        assertEquals(5_000, client.connectTimeoutMillis)
        assertEquals(60_000, client.readTimeoutMillis)
        assertEquals("VLC/3.0 Test", MeinTvNetwork.userAgent())

        click(hub, "Reset network settings")
        // The reset brings back the system resolver, a 10 second connect timeout and the default
        // user agent.
        assertSame(Dns.SYSTEM, MeinTvNetwork.client().dns)
        assertEquals(10_000, MeinTvNetwork.client().connectTimeoutMillis)
        assertEquals("Tivexa/2.9 (Android)", MeinTvNetwork.userAgent())
    }

    @Test
    fun emptyCustomDohAddressIsRefused() {
        SettingsDialogs.showHub(activity, { applied++ }, true)
        val hub = dialog()
        choose(hub, "Tivexa-DNS", "Custom DoH server")
        // A blank address is refused: onApplied is not called, the provider stays SYSTEM and the
        // client keeps the system resolver.
        enter("   ")
        assertEquals(0, applied)
        assertEquals(AppSettings.AppDnsProvider.SYSTEM, settings.appDnsProvider)
        assertSame(Dns.SYSTEM, MeinTvNetwork.client().dns)
    }

    @Test
    fun privateDnsHelperOpensTheSystemScreen() {
        SettingsDialogs.showHub(activity, { applied++ }, true)
        val hub = dialog()
        // The chosen preset's hostname is saved, onApplied runs once, the wireless settings screen
        // opens, and a toast names the hostname.
        choose(hub, "Device-wide private DNS", "Google – dns.google")
        assertEquals("dns.google", settings.privateDnsHostname)
        assertEquals(1, applied)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("dns.google"))
    }

    @Test
    fun networkDiagnosticsAgainstTheStubPanel() {
        SourceStore(activity).save(StubPanel.xtream())
        SettingsDialogs.showHub(activity, { applied++ }, true)
        click(dialog(), "Network diagnostics")
        val result = awaitResult()
        // The report is the first text starting with the source line for the panel; it must
        // contain the API check with HTTP 200.
        val report = texts(result.window!!.decorView).first { it.startsWith("Quelle: Panel") }
        assertTrue(report, "✓ Xtream-API: HTTP 200" in report)
        // The private DNS button is absent in this run.
        assertTrue("Open private DNS" !in texts(result.window!!.decorView))

        click(result, "Copy")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // Copy puts exactly the report text on the clipboard.
        assertEquals(report, clipboard.primaryClip!!.getItemAt(0).text.toString())
        click(result, "Check again")
        // Check again closes the current result, and a new result dialog then appears.
        assertFalse(result.isShowing)
        assertNotSame(result, awaitResult())
    }

    @Test
    fun vpnRuleBlocksPlaybackWithoutVpn() {
        SettingsDialogs.showHub(activity, { applied++ }, true)
        click(dialog(), "VPN")
        val vpn = dialog() as AlertDialog
        assertTrue(texts(vpn.window!!.decorView).any { "No VPN active" in it })
        // The row view is made by the adapter and handed to performItemClick; position 0 turns the
        // VPN requirement on.
        vpn.listView.performItemClick(vpn.listView.adapter.getView(0, null, vpn.listView), 0, 0)
        assertTrue(settings.requireVpnForPlayback)

        PlaybackSession.play(activity, live)
        // With the rule on and no VPN, play sets no current item and shows a toast instead.
        assertNull(PlaybackSession.currentItem)
        assertTrue(ShadowToast.showedToast("Playback only with an active VPN."))

        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val withVpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(withVpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // The active network now reports a VPN transport, so the same play call succeeds.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, withVpn)
        PlaybackSession.play(activity, live)
        assertEquals(live, PlaybackSession.currentItem)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Opens a hub row, then picks an entry of the choice list it shows. */
    private fun choose(hub: Dialog, row: String, option: String) {
        click(hub, row)
        click(dialog(), option)
        assertTrue(hub.isShowing)
    }

    private fun enter(text: String) {
        val input = dialog()
        findAll<EditText>(input.window!!.decorView).single().setText(text)
        click(input, "Save")
    }

    private fun click(dialog: Dialog, text: String) {
        // The text only has to contain the given words, and the first match in depth-first order
        // wins.
        var view: View = findAll<TextView>(dialog.window!!.decorView).first { text in it.text.toString() }
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle()
    }

    private fun awaitResult(): Dialog {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds, until the latest dialog has
        // a text starting with the diagnostics title followed by two spaces.
        repeat(500) {
            idle()
            val shown = dialog()
            if (texts(shown.window!!.decorView).any { it.startsWith("Network diagnostics  ") }) return shown
            Thread.sleep(20)
        }
        error("no diagnostics result")
    }

    private fun texts(root: View) = findAll<TextView>(root).map { it.text.toString() }

    private inline fun <reified T : View> findAll(root: View): List<T> = views(root).filterIsInstance<T>()

    /**
     * Collects the tree depth first, with the root view first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
}
