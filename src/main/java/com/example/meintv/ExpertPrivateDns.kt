/*
 * Opens a single-choice dialog for the device-wide private DNS hostname. The picked index goes to
 * ExpertPrivateDnsChoiceImpl, which does the actual work.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

fun interface ExpertPrivateDns : () -> Unit {

    override operator fun invoke()
}

internal class ExpertPrivateDnsImpl(
    private val activity: AppCompatActivity,
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : ExpertPrivateDns {
    override fun invoke() {
            // The preselected index is fixed at 0. The order of the five labels must match the
            // index cases 0 to 4 in ExpertPrivateDnsChoiceImpl.
            SettingsDialogs.showChoice(activity,UiText.detail(activity,"Geräteweiter privater DNS","Device-wide private DNS"),listOf(UiText.detail(activity,"Nicht setzen","Do not set"),"Cloudflare – one.one.one.one","Google – dns.google","Quad9 – dns.quad9.net",UiText.detail(activity,"Eigenen Hostnamen eingeben","Enter custom hostname")),0,ExpertPrivateDnsChoiceImpl(settings, onApplied, refresh, activity))
        }
}
