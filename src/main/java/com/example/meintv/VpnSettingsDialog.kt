/*
 * Shows a dialog that reports whether a VPN is up and lets the user switch the
 * play-only-through-VPN setting. The status in the title is computed once, when the dialog opens,
 * and does not refresh while it stays open. Each tap on the checkbox writes
 * AppSettings.requireVpnForPlayback at once. The neutral button leads to the system VPN screen.
 */
package com.example.meintv

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** The rule "play only through a VPN" (VpnSupport enforces it) and a way to the system VPN screen. */
object VpnSettingsDialog {
    fun show(activity: AppCompatActivity) {
        val settings = AppSettings(activity)
        val state = if (VpnSupport.isVpnActive(activity)) {
            UiText.detail(activity, "VPN aktiv", "VPN active")
        } else {
            UiText.detail(activity, "Kein VPN aktiv", "No VPN active")
        }
        AlertDialog.Builder(activity)
            .setTitle("VPN • $state")
            .setMultiChoiceItems(
                arrayOf(UiText.detail(activity, "Wiedergabe nur mit aktivem VPN", "Play only with an active VPN")),
                booleanArrayOf(settings.requireVpnForPlayback)
            ) { _, _, checked -> settings.requireVpnForPlayback = checked }
            .setNeutralButton(UiText.detail(activity, "VPN-Einstellungen", "VPN settings")) { _, _ ->
                try {
                    activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                } catch (_: ActivityNotFoundException) {
                    // When no activity handles the VPN settings action, the general system
                    // settings screen is opened instead.
                    activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                }
            }
            .setPositiveButton(UiText.text(activity, UiText.Key.CLOSE), null)
            .show()
    }
}
