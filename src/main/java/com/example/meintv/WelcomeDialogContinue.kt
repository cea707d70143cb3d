/*
 * Clears the activity's pending setup source id, then finishes activating the source and passes
 * the auto-start flag through.
 */
package com.example.meintv

internal class WelcomeDialogContinue(
    private val activity: MainActivity,
    private val source: SourceProfile,
    private val autoStartLastLive: Boolean
) : () -> Unit {
    override fun invoke() {
            activity.xtreamSetupSourceId = null
            activity.finishSourceActivation(source, autoStartLastLive)
    }
}
