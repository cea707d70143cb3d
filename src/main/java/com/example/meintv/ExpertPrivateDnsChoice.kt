/*
 * Handles the index picked in the private DNS dialog: it clears the hostname, saves one of three
 * preset hostnames, or asks for a custom one.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

fun interface ExpertPrivateDnsChoice : (Int) -> Unit {

    override operator fun invoke(index: Int)
}

internal class ExpertPrivateDnsChoiceImpl(
    private val settings: AppSettings,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
    private val activity: AppCompatActivity
) : ExpertPrivateDnsChoice {
    override fun invoke(index: Int) {
            // Index 0 sets an empty hostname and calls onApplied and then refresh. Indexes 1 to 3
            // pass a fixed hostname to saveDnsAndOpen. Index 4 opens a text input prefilled with
            // the current hostname. Any other index does nothing.
            when(index){0->{settings.privateDnsHostname="";onApplied();refresh()};1->SettingsDialogs.saveDnsAndOpen(activity,"one.one.one.one",onApplied);2->SettingsDialogs.saveDnsAndOpen(activity,"dns.google",onApplied);3->SettingsDialogs.saveDnsAndOpen(activity,"dns.quad9.net",onApplied);4->SettingsDialogs.showTextInput(activity,UiText.detail(activity,"Eigener Android-DNS","Custom Android DNS"),"z. B. dns.example.com",settings.privateDnsHostname,ExpertPrivateDnsHostnameInputImpl(settings, onApplied, activity))}
        }
}
